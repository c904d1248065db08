/*
 * Declares the contract for a model repository in which packages, classes, attributes,
 * associations, enumeration literals and objects are all addressed by long IDs. Alongside the
 * create, lookup and delete methods are lifecycle methods that open a repository at a location,
 * save it, close it and report whether it is open. Attribute types, association cardinalities and
 * roles are passed as char codes.
 */
package lv.lu.mii.repository;

public interface Repository {

    /**
     * EMPTY_NAME is a single space rather than an empty string, so a check for zero length or
     * isEmpty will not match it.
     */
    String EMPTY_NAME = " ";
    /**
     * Cardinality codes run from 1 to 4; none of these constants uses 0.
     */
    char CARDINALITY_01 = 1;
    char CARDINALITY_0N = 2;
    char CARDINALITY_1 = 3;
    char CARDINALITY_1N = 4;
    /**
     * Role codes pair up, with each second role set to its partner plus 10: ROLE_GROUP 1 goes with
     * ROLE_MEMBER 11, and ROLE_AGGREGATE 2 goes with ROLE_PART 12. The partner roles 3 and 4 have
     * no such offset.
     */
    char ROLE_GROUP = 1;
    char ROLE_MEMBER = 11;
    char ROLE_AGGREGATE = 2;
    char ROLE_PART = 12;
    char ROLE_DEPENDENTPARTNER = 3;
    char ROLE_INDEPENDENTPARTNER = 4;

    /**
     * Attribute type codes run without gaps from 0 to 7, with ATTRIBUTE_TYPE_RESOURCE_REF set
     * apart at 99. The char type accepted by createAttribute and returned by getAttributeType uses
     * these codes.
     */
    char ATTRIBUTE_TYPE_STRING = 0;
    char ATTRIBUTE_TYPE_INTEGER = 1;
    char ATTRIBUTE_TYPE_FLOAT = 2;
    char ATTRIBUTE_TYPE_BOOLEAN = 3;
    char ATTRIBUTE_TYPE_HYPER_TEXT = 4;
    char ATTRIBUTE_TYPE_DATE_TIME = 5;
    char ATTRIBUTE_TYPE_EXPRESSION = 6;
    char ATTRIBUTE_TYPE_ENUMERATION = 7;
    char ATTRIBUTE_TYPE_RESOURCE_REF = 99;

    long createPackage(String name);

    long createPackage(String name, String shortname);

    long getPackageIdByName(String name);

    String getPackageName(long classID);

    void openRepository(String location);

    void closeRepository();

    void saveRepository();

    long getObjectCount(long classID);

    long getObjectIdByIndex(long classID, int index);

    int deleteObjectHard(long objectID);

    long createClass(long packageID, String name);

    long createClass(long packageID, String name, String shortname);

    long createClass(String name);

    long getClassIdByName(String name);

    long[] getClassIdList();

    long getPackageId(long classID);

    int setPackage(long classID, long packageID);

    String getClassName(long classID);

    String getClassShortName(long classID);

    long getExtendsClassId(long classID);

    boolean objectExists(long objectID);

    long getObjectClassId(long objectID);

    int attachClassAttribute(long classID, long attributeID);

    long getAttributeIdByName(long classID, String name);

    long[] getAttributeIdList(long classID);

    String getAttributeName(long attributeID);

    char getAttributeType(long attributeID);

    long setObjectAttribute(long objectID, long attributeID, String value);

    String getPropertyValue(long objectID, long propertyID);

    int deleteProperty(long objectID, long propertyID);

    long createAttribute(String name, char type);

    long createAttribute(String name, String shortname, String description, char type);

    long getInverseAssociationId(long associationID);

    long[] getAssociationIdList(long classID);

    long getAssociatedObject(long objectID, long associationID);

    /**
     * Each enumeration literal pairs a string with an int value given to createEnumerationLiteral.
     * Literals can be read by index below getEnumerationLiteralCount, or mapped back to their
     * value.
     */
    int getEnumerationLiteralCount(long attributeID);

    String getEnumerationLiteralByIndex(long attributeID, int literalIndex);

    int getEnumerationValueByLiteral(long attributeID, String literal);

    int createEnumerationLiteral(long attributeID, String literal, int value);

    int associateObjects(long objectID, long associationID, long objectID2);

    boolean areAssociated(long objectID, long associationID, long objectID2);

    int getAssociatedObjectCount(long objectID, long associationID);

    long getAssociatedObjectIdByIndex(long objectID, long associationID, int index);

    int deleteAssociation(long objectID, long associationID);

    int deleteAssociation(long objectID, long associationID, long objectID2);

    String getAssociationName(long associationID);

    long getAssociationTargetClassId(long associationID);

    long getAssociationIdByName(long classID, String associationName);

    char getAssociationCardinality(long associationID);

    char getAssociationRole(long associationID);

    /**
     * The createAssociation overloads differ in two ways: whether a description is given, and
     * whether m1 and role1 are passed along with m2 and role2.
     */
    long createAssociation(String name, String shortname, long packageID, char m1, char m2, long targetClassID, char role1, char role2);

    long createAssociation(String name, String shortname, long packageID, char m2, long targetClassID, char role2);

    long createAssociation(String name, String shortname, String description, long packageID, char m1, char m2, long targetClassID, char role1, char role2);

    long createAssociation(String name, String shortname, String description, long packageID, char m2, long targetClassID, char role2);

    long createObject(long classID);

    void executeTransformation();

    long[] getTransformationDeletions();

    boolean isOpen();
}
