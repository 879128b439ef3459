/*
 * Parses a small .mdx model with two parsers. ModelInfoParser only reads the model name, while
 * ModelParser builds a Model with its datasets in document order and their master–detail links.
 */
package pl.eldalio.jtc.common.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.eldalio.jtc.common.model.Model;

public class ModelParserTest {

	private static final String MODEL = "<model name=\"zamowienia\"><dataset name=\"zamowienie\"/>"
			+ "<dataset name=\"pozycja\" master=\"zamowienie\" masterColumns=\"id, rok\" detailColumns=\"id_zam,rok_zam\"/></model>";

	@Test
	public void parsesModelAndItsName() {
		ModelInfoParser lvInfoParser = new ModelInfoParser();
		assertTrue(lvInfoParser.parse(new StringBuilder(MODEL)));
		assertEquals("zamowienia", lvInfoParser.getModelName());

		// ModelParser takes the application name from its constructor, not from the file.
		ModelParser lvParser = new ModelParser("demo");
		assertTrue(lvParser.parse(new StringBuilder(MODEL)));
		Model lvModel = lvParser.getModel();
		assertEquals("demo", lvModel.getAppName());
		assertEquals(2, lvModel.getItems().size());
		// A dataset without a master attribute has a null master name.
		assertNull(lvModel.getItems().get(0).getMasterName());
		Model.Item lvDetail = lvModel.getItems().get(1);
		assertEquals("zamowienie", lvDetail.getMasterName());
		// Column lists are split on commas and trimmed, so "id, rok" gives id and rok.
		assertArrayEquals(new String[] { "id", "rok" }, lvDetail.getMasterColumns());
		assertArrayEquals(new String[] { "id_zam", "rok_zam" }, lvDetail.getDetailColumns());
	}

	@Test
	public void rejectsUnpairedLinkColumns() {
		// Two master columns against one detail column make parse return false instead of
		// throwing.
		assertFalse(new ModelParser("demo").parse(new StringBuilder(
				"<model name=\"m\"><dataset name=\"d\" master=\"m\" masterColumns=\"a,b\" detailColumns=\"c\"/></model>")));
	}
}
