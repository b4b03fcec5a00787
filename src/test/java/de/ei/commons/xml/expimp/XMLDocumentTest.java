/*
 * Tests the XML layer directly: Item writes itself through XMLOutputDocument's field, reference
 * and related-data builders and loads itself through XMLRecord's matching readers. One test writes
 * two items and checks the header, a long field and every loaded value, and also reads a copy with
 * no whitespace between tags. The other expects exceptions for a file missing required parts, a
 * reference that does not resolve, a product name that does not match and a field read under the
 * wrong name.
 */
package de.ei.commons.xml.expimp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.commons.xml.expimp.XMLInputDocument.ParseException;
import de.ei.commons.xml.expimp.XMLInputDocument.ValidationException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class XMLDocumentTest {

	/**
	 * A record as a caller of the library would write and load it.
	 */
	public static class Item implements XMLExportable, XMLImportable {
		String name;
		int count;
		boolean active;
		/**
		 * Written through makeFieldBoolFromInt; the test expects 0 to read back as 0 and -3 as 1,
		 * so any nonzero value returns as 1.
		 */
		int flag;
		Timestamp changed;
		String comment;
		XMLReference parent;
		byte[] picture;
		String notes;
		String text;
		/**
		 * Written with type "long" and checked only in the document through XPath, since
		 * loadXmlRecord does not read it back.
		 */
		long size;

		@Override
		public String getXmlRecordType() {
			return "item";
		}

		@Override
		public Element asXmlElement(XMLOutputDocument xod) {
			Element record = xod.makeRecord(getXmlRecordType(), 3);
			record.appendChild(xod.makeField("name", name));
			record.appendChild(xod.makeField("count", count));
			record.appendChild(xod.makeField("active", active));
			record.appendChild(xod.makeFieldBoolFromInt("flag", flag));
			record.appendChild(xod.makeField("changed", changed));
			record.appendChild(xod.makeField("comment", comment));
			// The reference element is added only when a parent is set, and readReference then
			// yields null for the first item, as the test expects.
			if(parent != null) {
				record.appendChild(xod.makeReference(parent));
			}
			// Binary data, text in the named charset "latin1" and plain text each go to a related
			// element; loading must use the same charset name to get the umlauts back.
			record.appendChild(xod.makeRelated("picture", picture));
			record.appendChild(xod.makeRelated("notes", notes, "latin1"));
			record.appendChild(xod.makeRelated("text", text));
			record.appendChild(xod.makeField("size", size));
			return record;
		}

		@Override
		public void loadXmlRecord(XMLRecord xr) throws ParseException {
			name = xr.readFieldAsString("name");
			count = xr.readFieldAsInteger("count");
			active = xr.readFieldAsBoolean("active");
			flag = xr.readFieldBooleanAsInt("flag");
			changed = xr.readFieldAsTimestamp("changed");
			comment = xr.readFieldAsString("comment");
			parent = xr.readReference();
			picture = xr.readRelatedAsBinary("picture");
			notes = xr.readRelatedAsString("notes", "latin1");
			text = xr.readRelatedAsString("text");
		}
	}

	/**
	 * Reads the first field of an item under another name.
	 */
	public static class MisreadItem extends Item {
		@Override
		public void loadXmlRecord(XMLRecord xr) throws ParseException {
			// Asks for "title" where the record's first field is "name", which the test expects to
			// fail with a ParseException.
			xr.readFieldAsString("title");
		}
	}

	/**
	 * All bytes are zero except the last, set to -1, so a byte with the top bit set must survive
	 * the binary encoding.
	 */
	private static final byte[] PICTURE = new byte[100];
	static {
		PICTURE[99] = -1;
	}

	private static Item item(String name, int flag, XMLReference parent) {
		Item item = new Item();
		item.name = name;
		item.count = 42;
		item.active = true;
		item.flag = flag;
		// The fractional seconds check that the fraction survives the round trip.
		item.changed = Timestamp.valueOf("2026-03-04 05:06:07.89");
		item.parent = parent;
		item.picture = PICTURE;
		item.notes = "Grüße";
		item.text = "plain <text>";
		// Larger than the int range, so the field must be typed "long".
		item.size = 5_000_000_000L;
		return item;
	}

	private static Path write(Path file, Item... items) throws Exception {
		XMLOutputDocument out = new XMLOutputDocument("SHOP", "4.0", "test", "12", "anna");
		for(Item item : items) {
			out.addExportable(item);
		}
		out.writeTo(file);
		return file;
	}

	@Test
	void writtenExportIsReadBackRecordByRecord(@TempDir Path dir) throws Exception {
		// The second item points at the first by its name field, so the reference resolves; its
		// flag -3 tests the nonzero-to-boolean conversion.
		Path file = write(dir.resolve("items.xml"), item("first", 0, null), item("second", -3, new XMLReference("item", "name", "first")));

		XMLInputDocument in = new XMLInputDocument("SHOP");
		in.readFrom(file);
		assertEquals("4.0", in.getProductVersion());
		assertEquals("test", in.getSourceInstance());
		assertEquals("12", in.getSourceRevision());
		assertEquals("anna", in.getSourceUser());
		assertTrue(in.getSourceTimestamp().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
		assertArrayEquals(new String[] {"SHOP"}, in.getProducts());
		assertEquals("5000000000", XPathFactory.newInstance().newXPath().evaluate("//record[1]/field[@name='size'][@type='long']", in.getDocument()));

		// Copied into a list for index access; the test expects the items in the order they were
		// written.
		List<Item> items = new ArrayList<>(in.getImportables(Item.class));
		assertEquals(2, items.size());
		Item first = items.get(0);
		Item second = items.get(1);
		assertEquals("first", first.name);
		assertEquals("second", second.name);
		assertEquals(42, second.count);
		assertTrue(second.active);
		assertEquals(0, first.flag);
		assertEquals(1, second.flag);
		assertEquals(Timestamp.valueOf("2026-03-04 05:06:07.89"), second.changed);
		assertNull(second.comment);
		assertNull(first.parent);
		assertEquals("item", second.parent.getType());
		assertEquals("name", second.parent.getField());
		assertEquals("first", second.parent.getValue());
		assertArrayEquals(PICTURE, first.picture);
		assertArrayEquals(PICTURE, second.picture);
		assertEquals("Grüße", second.notes);
		assertEquals("plain <text>", second.text);

		// The same file without indentation, so that each record's first child is its first field.
		XMLInputDocument compact = new XMLInputDocument("SHOP");
		compact.readFrom(new ByteArrayInputStream(Files.readString(file).replaceAll(">\\s+<", "><").getBytes(StandardCharsets.UTF_8)));
		assertEquals("first", compact.getImportables(Item.class).iterator().next().name);
	}

	@Test
	void readingRejectsBrokenFilesAndMisreadFields(@TempDir Path dir) throws Exception {
		Path broken = dir.resolve("broken.xml");
		// Lacks the schema version, source and contents that written exports have, so reading it
		// must end in a ValidationException.
		Files.writeString(broken, "<e-i-export><product name='SHOP'/></e-i-export>", StandardCharsets.UTF_8);
		assertThrows(ValidationException.class, () -> new XMLInputDocument("SHOP").readFrom(broken));

		Path dangling = write(dir.resolve("dangling.xml"), item("first", 1, new XMLReference("item", "name", "missing")));
		// The message must name the reference's type and missing value as "item: missing".
		ValidationException e = assertThrows(ValidationException.class, () -> new XMLInputDocument("SHOP").readFrom(dangling));
		assertTrue(e.getMessage().contains("item: missing"));

		Path file = write(dir.resolve("items.xml"), item("first", 1, null));
		// A reader that expects another product name fails with ParseException, not
		// ValidationException.
		assertThrows(ParseException.class, () -> new XMLInputDocument("OTHER").readFrom(file));

		XMLInputDocument in = new XMLInputDocument("SHOP");
		in.readFrom(file);
		// Records are loaded only in getImportables, so a misread field surfaces there rather than
		// in readFrom.
		ParseException misread = assertThrows(ParseException.class, () -> in.getImportables(MisreadItem.class));
		assertInstanceOf(XMLRecord.UnexpectedFieldNameException.class, misread.getCause());
	}
}
