/*
 * Binds Java to a native repository library through JNI: loading the class loads the native
 * libraries, and almost every method is a native declaration that reads or changes packages,
 * object types, link types, property types, objects, links and enum values, or connects, saves and
 * runs transformations. The public constants are numeric codes passed to those native methods as
 * tool, cardinality, base type, role and option arguments. The only Java logic is the pair of
 * executeTransformation overloads, which fill in a default library name and entry function before
 * reaching the native call.
 */
package lv.lu.mii.repository.KPImpl;

import java.util.List;

/**
 * Declares no instance fields, so any connection or repository state is held on the native side
 * rather than in this object.
 */
public class KPRepositoryJNI {
	// KP constants
	public final static int TOOL_METAMODELEDITOR = 1;
	public final static int TOOL_EDITORCONFIGURATOR = 2;
	public final static int TOOL_USERCONFIGURATIONEDITOR = 3;
	public final static int TOOL_DIAGRAMCONFIGURATOR_ALL = 4;
	public final static int TOOL_DIAGRAMCONFIGURATOR_USER = 5;
	public final static int TOOL_DIAGRAMCONFIGURATOR_STARTING = 41;
	public final static int TOOL_TREEMANAGER_SAVEPROJECT = 6;
	public final static int TOOL_DATAMANAGER_CLOSEPROJECT = 7;
	public final static int TOOL_DATAMANAGER_STOREDATAINDATABASE = 8;
	public final static int TOOL_DATAMANAGER_INTERNAL_DONOTASK = 9;
	public final static int TOOL_DATAMANAGER_INTERNAL_ASK = 10;
	public final static int TOOL_DATAMANAGER_INTERNAL_SAVE = 11;
	public final static int TOOL_DATAMANAGER_INTERNAL_DO_NOT_SAVE = 12;
	public final static int TOOL_EXTERNAL = 99;

	public final static int ECT_REPOSITORYTYPE_FILE = 1;
	public final static int ECT_REPOSITORYTYPE_TABLES = 2;
	public final static int ECT_REPOSITORYTYPE_ECR = 3;

	/**
	 * Each option is a distinct power of two, so options combine with bitwise OR and are tested
	 * with AND, e.g. SHOWOWNERS | REDUCEDDIALOG | FULLEXPAND = 1 + 4 + 64 = 69.
	 */
	public final static int PICKREF_OPTION_SHOWOWNERS = 1;
	public final static int PICKREF_OPTION_NOSHOWTYPES = 2;
	public final static int PICKREF_OPTION_REDUCEDDIALOG = 4;
	public final static int PICKREF_OPTION_SHOWPARTSONLY = 8;
	public final static int PICKREF_OPTION_ADDGROUPNAME = 16;
	public final static int PICKREF_OPTION_ADDGROUPPARTS = 32;
	public final static int PICKREF_OPTION_FULLEXPAND = 64;

	// CARDINALITY
	public final static char CARD_01 = 1;
	public final static char CARD_0N = 2;
	public final static char CARD_1 = 3;
	public final static char CARD_1N = 4;

	// BASETYPE
	public final static char BASETYPE_STRING = 0;
	public final static char BASETYPE_INTEGER = 1;
	public final static char BASETYPE_FLOAT = 2;
	public final static char BASETYPE_BOOLEAN = 3;
	public final static char BASETYPE_HYPER_TEXT = 4;
	public final static char BASETYPE_DATE_TIME = 5;
	public final static char BASETYPE_EXPRESSION = 6;
	public final static char BASETYPE_ENUMERATION = 7;
	public final static char BASETYPE_RESOURCE_REF = 'c';

	// ROLE
	public final static char ROLE_GROUP = 1;
	public final static char ROLE_MEMBER = 11;
	public final static char ROLE_AGGREGATE = 2;
	public final static char ROLE_PART = 12;
	public final static char ROLE_DEPENDENTPARTNER = 3;
	public final static char ROLE_INDEPENDENTPARTNER = 4;

	// native libraries backing the repository bridge
	static {
		System.loadLibrary("vcl50");
		System.loadLibrary("mii_rep");
		System.loadLibrary("KPRepJNI");
	}

	/**
	 * Each native method is bound to its library symbol on first call; a missing symbol surfaces
	 * as UnsatisfiedLinkError at that call, not at load time.
	 */
	public native String getPackageName(long id);

	public native String getECTMainSoftwareRoot();

	public native int alreadyConnected(long linkTypeId, long objectId1,
			long objectId2);

	public native int getInverseLinkTypeId(long id);

	public native long[] getObjectTypeIdList();

	public native long[] getExtendsIdList(long typeId);
    
    public native long[] getExtensionIdList(long typeId);

	public native int getLinkTypeAttributes1(long id,
			long sideObjectTypeId, char cardinality, long inverseLinkTypeId,
			char role, long packageId);

	public native int getLinkTypeAttributes2(long id,
			long sideObjectTypeId, char cardinality, char role,
			long inversePackageTypeId, char inverseCardinality, char inverseRole, long packageId);

	public native int getPackageAttributes(long id, String name,
			String description, char toolId);

	public native long getPackageId(long id);

	public native int getObjectNum(long objectTypeId);

	public native int getLinkedObjectNum(long linkTypeId, long sideObjectId);

	public native long getExtendsId(long typeId);

	public native long[] getLinkTypeIdList(long objectTypeId);

	public native char getLinkTypeCardinality(long id);
	
	public native char getLinkTypeRole(long id);
	
	public native long getLinkTypeSideObjectTypeId(long id);
	
	public native int getObjectTypeAttributes(long id, String name,
			String englishName, String description, long packageId);

	public native String getObjectTypeIconFileName(long id);

	public native String getShortTypeName(long id);
	
	public native String getTypeName(long id);
	
	public native long getObjectTypeId(long id);

	public native long getObjectIdByIndex(long objectTypeId, int index);
	
	public native long getLinkedObjectId(long linkTypeId, long sideObjectId);
	
	public native long getLinkedObjectIdByIndex(long linkTypeId, long sideObjectId, int ordering);
	
	public native long[] getPropertyTypeIdList(long objectTypeId);
	
	public native char getPropertyBaseType(long id);
	
	/**
	 * Takes a fixed seven extra id arguments; getObjectIdListByLinksA below accepts its side ids
	 * as an array instead.
	 */
	public native long[] getObjectIdListByLinks(long linkTypeId, long sideObjectId, long a1, long a2, long a3, long a4, long a5, long a6, long a7);
    
	public native long[] getObjectIdListByLinksA(long linkTypeId, long sideObjectId[]);

	public native int importPackages();

	public native int saveRequest(int toolId);

	public native void addTotalExtensionIdList(long id,
			long[] extensionIdList);

	public native void addRealExtensionIdList(long id, long[] realIdList);
    /**
     * Defaults used only by the executeTransformation overloads below; changing them changes what
     * the no-argument and one-argument forms load.
     */
    private static final String TRANSFORMATION_DLL = "L0_CompRes_wgb_mii.dll";
    private static final String TRANSFORMATION_FUNCTION = "_L0_LibMain";

    /**
     * Delegates to the one-argument form, so the call becomes
     * executeTransformation(TRANSFORMATION_DLL, TRANSFORMATION_FUNCTION) on the native side.
     */
    public void executeTransformation()
    {
        executeTransformation(TRANSFORMATION_DLL);
    }
    
    /**
     * Lets a caller choose the library while keeping the default entry function name.
     */
    public void executeTransformation(String dllName)
    {
        executeTransformation(dllName, TRANSFORMATION_FUNCTION);
    }

	/**
	 * All transformation runs end here; both Java overloads above only supply default arguments to
	 * this call.
	 */
	public native void executeTransformation(String dllName,
			String transformationFunction);

	public native int connectRepository4(String location);

	public native void exportPackage(long id);

	public native int disconnectRepository4();

	public native long createLinkType1(String name, String englishName,
			String description, long sideObjectTypeId, char cardinality,
			char role, long inverseSideObjectTypeId,
			char inverseCardinality, char inverseRole, String iconFileName,
			String allowedDocuments, String smallBitmapFileName,
			char toolId);

	public native int createLink(long linkTypeId, long sideObjectId1,
			long sideObjectId2);

	public native int instancesReadOnly(long id);

	/* BASE METHODS */
	public native int canDeleteObjectType(long id, char toolId);

	public native int deleteObjectType(long id);

	public native int objectExists(long id);
	
	public native int createLink1(long linkTypeId, long sideObjectId1, long sideObjectId2, int toolId);
	
	public native int canDeleteLinkType(long id, char toolId);

	public native int deleteLinkType(long id);

	public native int deleteLink(long linkTypeId, long sideObjectId1,
			long sideObjectId2);

	public native int deleteLinkB(long id, long sideObjectId);
	
	public native long getObjectTypeIdByName(String name);

	public native long getLinkTypeIdByName(long objectTypeId, String name);
	
	public native long getObjectIdByPropertyValue(long objectTypeId, long propertyTypeId, String value);
	
	public native long[] getObjectIdListByPropertyValue(long objectTypeId, long propertyTypeId, String value);

	public native long getEntityPackageId(long id);
	
	public native long getPackageIdByName(String name);
	
	public native int setPackage(long entityId, long packageId);

	public native String getPropertyValue(long objectId, long propertyId);

	public native int setEnum(long propertyTypeId, String enumName, int enumValue);

	public native int setAsPrimaryKey(long arg0, long arg1);

	public native long getPropertyTypeIdByName(long objectTypeId, String name);

	public native int canDeletePropertyType(long id, char toolId);
	
	public native int unsetAsPrimaryKey(long arg0, long arg1);

	public native int isPropertyMandatory(long id);

	public native int removePropertyType(long objectTypeId, long propertyTypeId);

	public native int addPropertyType(long objectTypeId, long propertyTypeId);

	public native int getPropertyTypeAttributes(long id, char cardinality,
			char toolId, String enumType, String defaultValue);

	public native int getPropertyTypeAttributesMain(long id, char cardinality,
			char toolId);

	public native long createPackage(String name, String description,
			char toolId);


	public native long createPropertyType(String name, String description,
			char baseType, char cardinality, String enumType,
			String defaultValue);

	public native int updatePropertyType(long id, String name, String description,
			char baseType, char cardinality, String enumType,
			String defaultValue);

	public native int canDeletePackage(long id, char toolId);

	public native int deletePackage(long id);

	public native int updateLinkType2(long id, String name,
			String englishName);

	public native long createObjectType1(long packageId, String name,
			String englishName, String description, String iconFileName,
			char toolId, String helpFile, long noLTopicDH, char extendsFlag);

	public native int updateObjectType(long id, long packageId, String name,
			String englishName, String description, String iconFileName);

	public native int getObjectTypeHelpData(long id, String name, long arg2);

    public native int updatePackage(long id, String name, String description,
			char toolId);

	public native int canDetachPropertyType(long objId, long propId, char toolId);
	
    public native int deletePropertyType(long id);

    public native int deleteProperty(long objId, long propertyTypeId);
    
	public native List<Long> getPartnerObjecList(long linkTypeId, List<Long> list);
	
    public native int addProperty(long objectId, long propertyTypeId, String value);
	
	public native int checkPropertyValue(long propTypeId, String string);
	
	public native int extendsExtends(long typeId, long baseTypeId);
	
	/**
	 * No Java field records whether registration is active, so pairing this with
	 * stopRegisteringTransformationDeletions and reading getTransformationDeletions in order is
	 * left to callers.
	 */
	public native int startRegisteringTransformationDeletions();
	
    public native int stopRegisteringTransformationDeletions();

	/** Deletes an object from the database regardless of its read-only state
	 * 
	 * */
	public native int deleteObjectHard(long objId);
	
	public native int getEnumValueByName(long propId, String enumName);
	
	public native String getEnumNameByValue(long propId, int enumValue);
	
	public native int getEnumNameNum(long propId);
	
	public native String getEnumNameByIndex(long propId, int ind);
	
	public native int exchangeLinks(long linkId, long objId, int id1, int id2);

	public native long[] testLongArrayConversion(long[] arg);
    
    public native String testStringConversion(String arg);

	public native long createObject(long objectTypeId);
	
	public native long[] getTransformationDeletions();	
}
