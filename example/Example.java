/*
 * Builds a Garage package with Person and Car classes, a string name attribute, a colour
 * enumeration and an owns/ownedBy association, then creates Anna and two cars linked to her. After
 * saving and closing, it reopens the same folder and walks each class, its attributes with their
 * enumeration literals, and each object's property values and associated objects, printing them.
 * The save before the close is what makes the data visible after the reopen.
 */
import lv.lu.mii.repository.Repository;
import lv.lu.mii.repository.KPImpl.KPRepository;

/**
 * Stores a small model and its data in the repository folder given on the command line, then
 * reopens the folder and prints what it reads back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The folder path is the only argument, and reading it throws
		// ArrayIndexOutOfBoundsException when none is given.
		String location = args[0];
		KPRepository.createRepository(location);
		// Declared with the Repository type so that everything after creation goes through that
		// type's methods.
		Repository repository = new KPRepository();
		repository.openRepository(location);

		long garage = repository.createPackage("Garage");
		long person = repository.createClass(garage, "Person");
		long car = repository.createClass(garage, "Car");
		long name = repository.createAttribute("name", Repository.ATTRIBUTE_TYPE_STRING);
		long colour = repository.createAttribute("colour", Repository.ATTRIBUTE_TYPE_ENUMERATION);
		repository.createEnumerationLiteral(colour, "red", 1);
		repository.createEnumerationLiteral(colour, "blue", 2);
		repository.attachClassAttribute(person, name);
		repository.attachClassAttribute(car, name);
		repository.attachClassAttribute(car, colour);
		long owns = repository.createAssociation("owns", "ownedBy", car, Repository.CARDINALITY_0N,
				person, Repository.CARDINALITY_1);

		long anna = repository.createObject(person);
		repository.setObjectAttribute(anna, name, "Anna");
		String[][] cars = {{"Volvo", "red"}, {"Fiat", "blue"}};
		for (String[] values : cars) {
			long object = repository.createObject(car);
			repository.setObjectAttribute(object, name, values[0]);
			// The colour is passed as literal text such as red, not as its numeric value 1.
			repository.setObjectAttribute(object, colour, values[1]);
			repository.associateObjects(anna, owns, object);
		}
		repository.saveRepository();
		repository.closeRepository();

		repository.openRepository(location);
		for (long classId : repository.getClassIdList()) {
			System.out.println("class " + repository.getClassName(classId) + " in package "
					+ repository.getPackageName(classId));
			for (long attributeId : repository.getAttributeIdList(classId)) {
				System.out.print("  attribute " + repository.getAttributeName(attributeId) + " of type "
						+ (int) repository.getAttributeType(attributeId));
				for (int i = 0; i < repository.getEnumerationLiteralCount(attributeId); i++) {
					String literal = repository.getEnumerationLiteralByIndex(attributeId, i);
					// Each literal is printed with the value it was created with, so the colour
					// line ends with red=1 blue=2.
					System.out.print(" " + literal + "=" + repository.getEnumerationValueByLiteral(attributeId, literal));
				}
				System.out.println();
			}
			for (int i = 0; i < repository.getObjectCount(classId); i++) {
				long objectId = repository.getObjectIdByIndex(classId, i);
				System.out.print("  object " + objectId);
				for (long attributeId : repository.getAttributeIdList(classId)) {
					System.out.print(" " + repository.getAttributeName(attributeId) + "="
							+ repository.getPropertyValue(objectId, attributeId));
				}
				System.out.println();
				// As the tests show, the owns end is listed under Person, so Anna's two car ids
				// print beneath her.
				for (long associationId : repository.getAssociationIdList(classId)) {
					for (int j = 0; j < repository.getAssociatedObjectCount(objectId, associationId); j++) {
						System.out.println("    " + repository.getAssociationName(associationId) + " object "
								+ repository.getAssociatedObjectIdByIndex(objectId, associationId, j));
					}
				}
			}
		}
		repository.closeRepository();
	}
}
