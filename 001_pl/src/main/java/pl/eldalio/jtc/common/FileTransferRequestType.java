package pl.eldalio.jtc.common;

/**
 * Rodzaj żądania protokołu przesyłania plików (kod int wysyłany przez klienta).
 */
public enum FileTransferRequestType {
	RECV_FILE_DESC(1), RECV_FILE_PARTS(2), BUILD_FILE(3), DOWN_FILE_DESC(4), DOWN_FILE_PARTS(5), DEL_TEMP_FILES(6), DELETE_FILE(7);

	private final int mValue;

	private FileTransferRequestType(int pmValue) {
		mValue = pmValue;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * Zwraca typ o podanym kodzie lub null.
	 */
	public static FileTransferRequestType findByValue(int pmValue) {
		for (FileTransferRequestType lvType : values()) {
			if (lvType.mValue == pmValue) {
				return lvType;
			}
		}
		return null;
	}
}
