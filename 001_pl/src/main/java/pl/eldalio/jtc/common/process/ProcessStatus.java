package pl.eldalio.jtc.common.process;

/**
 * Status procesu (oraz akcji) wykonywanego na serwerze.
 */
public enum ProcessStatus {
	OCZEKUJE_W_KOLEJCE,
	AKTUALNIE_PRZETWARZANY,
	DO_ZATRZYMANIA,
	ZATRZYMANY_PRZEZ_UZYTKOWNIKA,
	ZAKONCZONY_POPRAWNIE,
	ZAKONCZONY_Z_BLEDEM
}
