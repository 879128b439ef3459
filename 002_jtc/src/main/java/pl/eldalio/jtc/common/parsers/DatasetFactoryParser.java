package pl.eldalio.jtc.common.parsers;

import org.xml.sax.SAXException;

import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.SaxParser;
import pl.eldalio.jtc.common.dao.DatasetFactory;
import pl.eldalio.jtc.common.dataset.Column;
import pl.eldalio.jtc.common.dataset.ColumnType;
import pl.eldalio.jtc.server.AppData;

/**
 * Parsowanie definicji zestawu danych (plik .dsx):
 * <pre>
 * &lt;dataset name="klienci" table="klient" alias="k" dataSource="JtcDS" dialect="SQL92" packetSize="100" dynamic="false"&gt;
 *   &lt;from&gt;klient k LEFT JOIN miasto m ON m.id = k.id_miasta&lt;/from&gt;   (opcjonalnie, domyślnie "tabela alias")
 *   &lt;where&gt;k.aktywny = :aktywny&lt;/where&gt;                             (opcjonalnie, warunek SQL zestawu)
 *   &lt;column name="id" field="id" type="INTEGER" primaryKey="true" sequence="seq_klient" label="Id" visible="false"/&gt;
 *   &lt;column name="miasto" field="nazwa" tableAlias="m" type="VARCHAR" label="Miasto" format="..."/&gt;
 *   &lt;variant name="warszawa"&gt;m.nazwa = 'Warszawa'&lt;/variant&gt;            (wariant zapytania: dodatkowy warunek SQL)
 * &lt;/dataset&gt;
 * </pre>
 * Domyślnie: field = name, tableAlias = alias (lub nazwa tabeli), type = VARCHAR, visible = true;
 * dataSource, dialect i packetSize - wartości domyślne aplikacji (AppData). Kolumny innych aliasów niż
 * tabela bazowa są tylko do odczytu. W tekstach SQL ":nazwa" to parametr filtra, "${params}" - parametry dynamiczne.
 */
public class DatasetFactoryParser extends SaxParser {

	private AppData mAppData = null;
	private DatasetFactory mDatasetFactory = null;
	private String mVariantName = null;

	public DatasetFactoryParser(AppData pmAppData) {
		mAppData = pmAppData;
	}

	public DatasetFactory getDatasetFactory() {
		return mDatasetFactory;
	}

	@Override
	protected void onStartElement() throws SAXException {
		if (pathEquals("/dataset")) {
			mDatasetFactory = new DatasetFactory(mAppData.getAppName(), getRequiredString("name"));
			mDatasetFactory.getTable().setName(getRequiredString("table"));
			mDatasetFactory.getTable().setAlias(getString("alias"));
			mDatasetFactory.setDataSourceName(getString("dataSource", mAppData.getDefaultDataSourceName()));
			mDatasetFactory.setDialect(hasAttribute("dialect") ? SQL.Dialect.findByName(getString("dialect")) : mAppData.getDefaultDialect());
			mDatasetFactory.setPacketSize(getInt("packetSize", mAppData.getDefaultPacketSize()));
			mDatasetFactory.setDynamic(getBoolean("dynamic"));
			mDatasetFactory.getColumns().setTableNames(new String[] { mDatasetFactory.getTable().getName() });
		} else if (pathEquals("/dataset/column")) {
			Column lvColumn = new Column();
			lvColumn.setName(getRequiredString("name"));
			lvColumn.setFieldName(getString("field"));
			String lvTableAlias = mDatasetFactory.getTable().getAlias();
			lvColumn.setTableAlias(getString("tableAlias", lvTableAlias != null ? lvTableAlias : mDatasetFactory.getTable().getName()));
			lvColumn.setColumnType(ColumnType.findByName(getString("type")));
			lvColumn.setPrimaryKey(getBoolean("primaryKey"));
			lvColumn.setSequence(getString("sequence"));
			lvColumn.setLabel(getString("label"));
			lvColumn.setVisible(getBoolean("visible", true));
			lvColumn.setFormat(getString("format"));
			lvColumn.setPosition(mDatasetFactory.getColumns().size());
			mDatasetFactory.getColumns().add(lvColumn);
		} else if (pathEquals("/dataset/variant")) {
			mVariantName = getRequiredString("name");
		}
	}

	@Override
	protected void onEndElement() throws SAXException {
		if (pathEquals("/dataset/from")) {
			mDatasetFactory.setFrom(getRequiredContent().toString().trim());
		} else if (pathEquals("/dataset/where")) {
			mDatasetFactory.setWhere(getContent().toString().trim());
		} else if (pathEquals("/dataset/variant")) {
			mDatasetFactory.addVariant(mVariantName, getContent().toString().trim());
		}
	}
}
