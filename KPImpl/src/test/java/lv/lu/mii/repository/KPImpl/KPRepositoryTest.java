/*
 * Exercises KPRepository one job at a time. Each test gets a fresh repository folder from the
 * TemporaryFolder rule; the folder is created and opened in the @Before step and closed in @After,
 * so tests share no state. Persistence checks either call saveAndReopen or save, close and open
 * explicitly, and they assert that only what was saved before closing is read back. The last two
 * tests capture System.out to check the debug trace, and use reflection to call every public
 * instance method on a closed repository.
 */
package lv.lu.mii.repository.KPImpl;

import static lv.lu.mii.repository.Repository.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job of the library, through KPRepository over the native stand-in (stubs/).
 */
public class KPRepositoryTest {

	/**
	 * JUnit makes a new temporary folder before each test and deletes it afterwards, so every
	 * repository starts empty.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private KPRepository repository;
	/**
	 * Path of the temporary folder, kept so tests can reopen the same repository after closing it.
	 */
	private String location;

	@Before
	public void open() throws IOException {
		location = folder.getRoot().getPath();
		// createRepository is static and must run before openRepository; the first test shows that
		// it writes metamodel.xml into the folder.
		KPRepository.createRepository(location);
		repository = new KPRepository();
		repository.openRepository(location);
	}

	@After
	public void close() {
		repository.closeRepository();
	}

	/**
	 * Saves first because the reopening test shows that anything not saved before closing is lost
	 * on reopen.
	 */
	private void saveAndReopen() {
		repository.saveRepository();
		repository.closeRepository();
		repository.openRepository(location);
	}

	@Test
	public void createRepositoryWritesAnEmptyMetamodel() throws IOException {
		// The Time attribute changes with the clock, so it is matched by a digit pattern of the
		// form yyyy.MM.dd HH:mm:ss followed by U rather than by a fixed value.
		String metamodel = new String(Files.readAllBytes(new File(location, "metamodel.xml").toPath()));
		assertTrue(metamodel, metamodel.matches("<\\?xml version=\"1.0\"\\?>\n"
				+ "<ECT_Metamodel Time=\"\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d U\">\n</ECT_Metamodel>\n"));
	}

	@Test
	public void reopeningKeepsWhatWasSavedOnly() {
		assertTrue(repository.isOpen());
		assertEquals(location, repository.getLocation());
		// Ids are longs, and a lookup by a name that does not exist answers 0, which the Unsaved
		// check below relies on.
		long saved = repository.createClass("Saved");
		repository.saveRepository();
		repository.createClass("Unsaved");
		repository.closeRepository();
		assertFalse(repository.isOpen());
		repository.openRepository(location);
		assertEquals(saved, repository.getClassIdByName("Saved"));
		assertEquals(0, repository.getClassIdByName("Unsaved"));

		// Two repository objects are expected to compare equal, with equal hash codes, once both
		// have the same folder open, and not before; after closing, getLocation answers null.
		KPRepository other = new KPRepository();
		assertNotEquals(repository, other);
		other.openRepository(location);
		assertEquals(repository, other);
		assertEquals(repository.hashCode(), other.hashCode());
		other.closeRepository();
		assertNull(other.getLocation());
	}

	@Test
	public void packagesHoldTheirClasses() {
		long shapes = repository.createPackage("Shapes");
		// The two-argument form also takes a description; setPackage answers 1 and moves the
		// class, so both its package id and its package name follow the move.
		long other = repository.createPackage("Other", "a second package");
		assertEquals(shapes, repository.getPackageIdByName("Shapes"));
		long shape = repository.createClass(shapes, "Shape");
		assertEquals(shapes, repository.getPackageId(shape));
		assertEquals("Shapes", repository.getPackageName(shape));
		assertEquals(1, repository.setPackage(shape, other));
		assertEquals(other, repository.getPackageId(shape));
		assertEquals("Other", repository.getPackageName(shape));
	}

	@Test
	public void classesExtendTheirBaseAndKeepTheirShortName() {
		long shapes = repository.createPackage("Shapes");
		long shape = repository.createClass(shapes, "Shape");
		// Here the first argument is an existing class id, so Circle extends Shape and takes
		// Shape's package; where no short name is given, as for Shape, the short name equals the
		// full name.
		long circle = repository.createClass(shape, "Circle", "circ");
		long loose = repository.createClass("Loose");
		assertEquals(circle, repository.getClassIdByName("Circle"));
		// Class ids come back in creation order, and a class created with neither package nor base
		// reports 0 for both.
		assertArrayEquals(new long[] {shape, circle, loose}, repository.getClassIdList());
		assertEquals("Circle", repository.getClassName(circle));
		assertEquals("circ", repository.getClassShortName(circle));
		assertEquals("Shape", repository.getClassShortName(shape));
		assertEquals(shape, repository.getExtendsClassId(circle));
		assertEquals(shapes, repository.getPackageId(circle));
		assertEquals(0, repository.getExtendsClassId(loose));
		assertEquals(0, repository.getPackageId(loose));
	}

	@Test
	public void attributesAreAttachedToClassesOnce() {
		long person = repository.createClass("Person");
		long name = repository.createAttribute("name", ATTRIBUTE_TYPE_STRING);
		long age = repository.createAttribute("age", "years lived", "0", ATTRIBUTE_TYPE_INTEGER);
		repository.attachClassAttribute(person, name);
		repository.attachClassAttribute(person, age);
		// Attaching the same attribute a second time is expected to leave one entry, so the list
		// holds name and age once each, in attach order.
		repository.attachClassAttribute(person, name);
		assertArrayEquals(new long[] {name, age}, repository.getAttributeIdList(person));
		assertEquals(age, repository.getAttributeIdByName(person, "age"));
		// Attribute lookup by name is per class, so a class without the attribute attached answers
		// 0.
		assertEquals(0, repository.getAttributeIdByName(repository.createClass("Other"), "age"));
		assertEquals("age", repository.getAttributeName(age));
		assertEquals(ATTRIBUTE_TYPE_INTEGER, repository.getAttributeType(age));
	}

	@Test
	public void enumerationLiteralsKeepTheirOrderAndNewestValue() {
		long colour = repository.createAttribute("colour", ATTRIBUTE_TYPE_ENUMERATION);
		repository.createEnumerationLiteral(colour, "red", 1);
		repository.createEnumerationLiteral(colour, "green", 2);
		// Re-adding an existing literal changes its value to 3 without adding an entry or moving
		// it, so the count stays 2 and green stays at index 1; an unknown literal yields -1.
		repository.createEnumerationLiteral(colour, "red", 3);
		assertEquals(2, repository.getEnumerationLiteralCount(colour));
		assertEquals("green", repository.getEnumerationLiteralByIndex(colour, 1));
		assertEquals(3, repository.getEnumerationValueByLiteral(colour, "red"));
		assertEquals(-1, repository.getEnumerationValueByLiteral(colour, "blue"));
	}

	@Test
	public void associationEndsAnswerTheirOwnValues() {
		long person = repository.createClass("Person");
		long car = repository.createClass("Car");
		// Each overload creates a pair of ends: the returned id is the direct end, which targets
		// car, and its inverse targets person. The overloads differ in whether roles and a
		// description are given. In owns, drives and rents the second string is the inverse name,
		// but in parks the second string is the description and the third is the inverse name.
		long owns = repository.createAssociation("owns", "ownsInverse", car, CARDINALITY_0N, ROLE_PART,
				person, CARDINALITY_1, ROLE_AGGREGATE);
		long drives = repository.createAssociation("drives", "drivesInverse", car, CARDINALITY_01, person, CARDINALITY_0N);
		long parks = repository.createAssociation("parks", "where it stands", "parksInverse", car, CARDINALITY_01,
				person, CARDINALITY_1N);
		long rents = repository.createAssociation("rents", "rentsInverse", "for a while", car, CARDINALITY_01,
				ROLE_DEPENDENTPARTNER, person, CARDINALITY_0N, ROLE_INDEPENDENTPARTNER);
		// For every pair, the inverse of the inverse is the original end, and the name check
		// relies on each inverse being named as its direct end plus Inverse.
		for (long association : new long[] {owns, drives, parks, rents}) {
			long inverse = repository.getInverseAssociationId(association);
			assertEquals(repository.getAssociationName(association) + "Inverse", repository.getAssociationName(inverse));
			assertEquals(association, repository.getInverseAssociationId(inverse));
			assertEquals(car, repository.getAssociationTargetClassId(association));
			assertEquals(person, repository.getAssociationTargetClassId(inverse));
		}
		// Person lists the four direct ends in creation order, while the ownsInverse end is found
		// by name on car.
		assertArrayEquals(new long[] {owns, drives, parks, rents}, repository.getAssociationIdList(person));
		long ownsInverse = repository.getAssociationIdByName(car, "ownsInverse");
		assertEquals(ownsInverse, repository.getInverseAssociationId(owns));
		assertEquals(CARDINALITY_0N, repository.getAssociationCardinality(owns));
		assertEquals(ROLE_PART, repository.getAssociationRole(owns));
		assertEquals(CARDINALITY_1, repository.getAssociationCardinality(ownsInverse));
		assertEquals(ROLE_AGGREGATE, repository.getAssociationRole(ownsInverse));
		// parks was created without roles, and its direct end is expected to report
		// ROLE_INDEPENDENTPARTNER.
		assertEquals(ROLE_INDEPENDENTPARTNER, repository.getAssociationRole(parks));
	}

	@Test
	public void savedObjectsComeBackAndDeletedOnesStayGone() {
		long car = repository.createClass("Car");
		long first = repository.createObject(car);
		long second = repository.createObject(car);
		long third = repository.createObject(car);
		// A hard delete answers 1 and the remaining objects close up, so third moves from index 2
		// to index 1.
		assertEquals(1, repository.deleteObjectHard(second));
		assertEquals(2, repository.getObjectCount(car));
		assertEquals(third, repository.getObjectIdByIndex(car, 1));
		repository.saveRepository();
		// Created after the save, so it must be gone after reopening.
		long unsaved = repository.createObject(car);
		repository.closeRepository();
		repository.openRepository(location);
		assertEquals(2, repository.getObjectCount(car));
		assertEquals(first, repository.getObjectIdByIndex(car, 0));
		assertTrue(repository.objectExists(third));
		assertFalse(repository.objectExists(second));
		assertFalse(repository.objectExists(unsaved));
		assertEquals(car, repository.getObjectClassId(third));
	}

	@Test
	public void savedValuesComeBackAsTheyWereGiven() {
		long car = repository.createClass("Car");
		long colour = repository.createAttribute("colour", ATTRIBUTE_TYPE_STRING);
		long plate = repository.createAttribute("plate", ATTRIBUTE_TYPE_STRING);
		repository.attachClassAttribute(car, colour);
		long object = repository.createObject(car);
		// Leading and trailing spaces and the embedded newline must survive the save and reload.
		// plate was never attached to Car and its property is deleted, so it reads back as an
		// empty string.
		repository.setObjectAttribute(object, colour, " dark\nred ");
		repository.setObjectAttribute(object, plate, "AB 123");
		assertEquals(1, repository.deleteProperty(object, plate));
		saveAndReopen();
		assertEquals(colour, repository.getAttributeIdByName(car, "colour"));
		assertEquals(" dark\nred ", repository.getPropertyValue(object, colour));
		assertEquals("", repository.getPropertyValue(object, plate));
	}

	@Test
	public void linksAreSeenFromBothEnds() {
		long person = repository.createClass("Person");
		long car = repository.createClass("Car");
		long owns = repository.createAssociation("owns", "ownedBy", car, CARDINALITY_0N, person, CARDINALITY_1);
		long ownedBy = repository.getInverseAssociationId(owns);
		long anna = repository.createObject(person);
		long first = repository.createObject(car);
		long second = repository.createObject(car);
		// Repeating a link between the same two objects is expected not to add a second one, so
		// the count after reload is 2.
		repository.associateObjects(anna, owns, first);
		repository.associateObjects(anna, owns, second);
		repository.associateObjects(anna, owns, first);
		saveAndReopen();
		assertEquals(2, repository.getAssociatedObjectCount(anna, owns));
		// getAssociatedObject answers the object at index 0. Links are read per end, so second
		// reaches anna only through ownedBy and not through owns.
		assertEquals(first, repository.getAssociatedObject(anna, owns));
		assertEquals(second, repository.getAssociatedObjectIdByIndex(anna, owns, 1));
		assertTrue(repository.areAssociated(anna, owns, second));
		assertTrue(repository.areAssociated(second, ownedBy, anna));
		assertFalse(repository.areAssociated(second, owns, anna));

		// The three-argument delete removes one link, and it is gone from both ends; the
		// two-argument form removes the object's remaining links on that end and answers 1.
		assertEquals(1, repository.deleteAssociation(anna, owns, first));
		assertFalse(repository.areAssociated(first, ownedBy, anna));
		assertEquals(second, repository.getAssociatedObject(anna, owns));
		assertEquals(1, repository.deleteAssociation(anna, owns));
		assertEquals(0, repository.getAssociatedObjectCount(anna, owns));
		assertEquals(0, repository.getAssociatedObjectCount(second, ownedBy));
	}

	@Test
	public void transformationsRegisterWhatTheyDelete() {
		long doomed = repository.createClass("Doomed");
		long survivor = repository.createObject(repository.createClass("Kept"));
		// The three overloads run in turn. Each is expected to delete the two Doomed objects
		// created just before it and to report them, in creation order, through
		// getTransformationDeletions, while the Kept object survives.
		Runnable[] overloads = {
				() -> repository.executeTransformation(),
				() -> repository.executeTransformation("L0_CompRes_wgb_mii.dll"),
				() -> repository.executeTransformation("L0_CompRes_wgb_mii.dll", "_L0_LibMain") };
		for (Runnable transformation : overloads) {
			long[] objects = {repository.createObject(doomed), repository.createObject(doomed)};
			transformation.run();
			assertArrayEquals(objects, repository.getTransformationDeletions());
			assertFalse(repository.objectExists(objects[0]) || repository.objectExists(objects[1]));
		}
		assertTrue(repository.objectExists(survivor));
		// A direct hard delete is not a transformation, so the list still holds only the two
		// objects from the last run.
		repository.deleteObjectHard(survivor);
		assertEquals(2, repository.getTransformationDeletions().length);
	}

	@Test
	public void debugTracesEachCall() {
		PrintStream out = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// Debug lines go to System.out, so it is swapped for a buffer here and restored in finally
		// even if a call throws.
		System.setOut(new PrintStream(trace, true));
		try {
			KPRepository traced = new KPRepository(true);
			traced.openRepository(location);
			traced.setDebug(false);
			traced.createClass("Quiet");
			traced.setDebug(true);
			traced.createPackage("Loud");
			traced.closeRepository();
		} finally {
			System.setOut(out);
		}
		// One line per traced call with the >REP.OP.> prefix, plus a constructor line because
		// debug was on from construction. createClass is absent because debug was off during it,
		// and neither setDebug call leaves a line.
		assertEquals(">REP.OP.> Constructing the repository.\n>REP.OP.> openRepository\n"
				+ ">REP.OP.> createPackage\n>REP.OP.> closeRepository\n", trace.toString());
	}

	@Test
	public void everyCallNeedsAnOpenRepository() throws IllegalAccessException {
		repository.closeRepository();
		// Skipped by the check below: these may be called while the repository is closed.
		List<String> free = Arrays.asList("openRepository", "closeRepository", "saveRepository", "isOpen",
				"setDebug", "getLocation", "equals", "hashCode", "finalize");
		for (Method method : KPRepository.class.getDeclaredMethods()) {
			if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers())
					|| free.contains(method.getName())) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			Object[] arguments = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				// A one-element array of each parameter type yields that type's default (0, false
				// or null), so any signature can be invoked.
				arguments[i] = Array.get(Array.newInstance(types[i], 1), 0);
			}
			try {
				method.invoke(repository, arguments);
				// Reflection wraps the thrown exception, so the check looks at its cause; the
				// AssertionError from fail is not an InvocationTargetException and passes straight
				// out.
				fail(method + " ran with no open repository");
			} catch (InvocationTargetException e) {
				assertTrue(method.toString(), e.getCause() instanceof RepositoryNotOpenException);
			}
		}
	}
}
