package lv.lu.mii.repository.KPImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import lv.lu.mii.repository.Repository;

public class KPRepository implements Repository {

	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";
	
	private KPRepositoryJNI rep;
	private boolean repositoryOpen;
	private String location;
	private boolean debugOn;
	
	public KPRepository() {
		this(false);
	}

	public KPRepository(boolean debugOn) {
		super();
		setDebug(debugOn);
		if (debugOn) {
			debug("Constructing the repository.");
		}
		rep = new KPRepositoryJNI();
	}
	
	public static void createRepository(String location) throws IOException {
		// Create the metamodel.xml file
		FileOutputStream fos;
		OutputStreamWriter osw;		
		String timeNow;
		
		fos = new FileOutputStream(location+"/metamodel.xml");
		osw = new OutputStreamWriter(fos);
		try {
			osw.write("<?xml version=\"1.0\"?>\n");
			timeNow = new SimpleDateFormat(DATE_FORMAT).format(new Date());
			osw.write("<ECT_Metamodel Time=\""+timeNow+" U\">\n");
			osw.write("</ECT_Metamodel>\n" );
			osw.close();
		} finally {
			fos.close();
		}
	}
	
	public boolean areAssociated(long objectId1, long associationId, long objectId2) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("areAssociated");
		}

		synchronized (rep) {
			return rep.alreadyConnected(associationId, objectId1, objectId2) == 1;
		}		
	}

	public int associateObjects(long objectId1, long associationId,
			long objectId2) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("associateObjects " + getClassShortName(getObjectClassId(objectId1))
					+ ":" + objectId1 + "." + getAssociationName(associationId)
					+ " = " + getClassShortName(getObjectClassId(objectId2)) + ":"
					+ objectId2);
		}
		
		synchronized (rep) {
			return rep.createLink(associationId, objectId1, objectId2);
		}

	}

	public int attachClassAttribute(long classId, long attributeId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("attachClassAttribute");
		}

		synchronized (rep) {
		    	return rep.addPropertyType(classId, attributeId);
		}	

	}

	public void closeRepository() {
		if (repositoryOpen) {
			if (debugOn) {
				debug("closeRepository");
			}
	
			rep.saveRequest(KPRepositoryJNI.TOOL_DATAMANAGER_INTERNAL_DO_NOT_SAVE);		
			rep.disconnectRepository4();			
						
			repositoryOpen = false;	
			location = null;
		}
	}

	public long createAssociation(String name, String inverseName,
			long classId1, char cardinality1, char role1, long classId2,
			char cardinality2, char role2) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("createAssociation(name, inverseName, classId1, cardinality1, role1, classId2, cardinality2, role2)");
		}

		synchronized (rep) {
		    	return rep.createLinkType1(name, "", inverseName, 
			    					classId1, cardinality1, role1, 
			    					classId2, cardinality2, role2, 
			    					"", "", "", (char)0);			
		}

	}

	public long createAssociation(String name, String inverseName,
			long classId1, char cardinality1, long classId2, char cardinality2) {
		return createAssociation(name, "", inverseName,
									classId1, cardinality1, 
									classId2, cardinality2);
	}

	public long createAssociation(String name, String inverseName,
			String description, long classId1, char cardinality1, char role1,
			long classId2, char cardinality2, char role2) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("createAssociation(name, inverseName, description, classId1, cardinality1, role1, classId2, cardinality2, role2)");
		}

		synchronized (rep) {
		    	return rep.createLinkType1( name, description, inverseName, 
			    						classId1, cardinality1, role1, 
			    						classId2, cardinality2, role2, 
			    						"", "", "", (char)0);			
		}

	}

	public long createAssociation(String name, String description,
									String inverseName, long classId1, char cardinality1,
									long classId2, char cardinality2) {
		return createAssociation(	name, inverseName, description,
									classId1, cardinality1, ROLE_INDEPENDENTPARTNER, 
									classId2, cardinality2, ROLE_INDEPENDENTPARTNER);
	}

	public long createAttribute(String name, char baseType) {
		return createAttribute(name, "", "", baseType);
	}

	public long createAttribute(String name, String description,
			String defaultValue, char baseType) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("createAttribute");
		}
		
		synchronized (rep) {
			return rep.createPropertyType(name, description, baseType, KPRepositoryJNI.CARD_01, defaultValue, "");
		}

	}

	public long createClass(long superClassId, String name) {
		return createClass(superClassId, name, "");
	}

	public long createClass(long superClassId, String name, String description) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("createClass");
		}

		synchronized (rep) {		
			return rep.createObjectType1(superClassId, 
									name, description, 
									"", "", (char)0, 
									"", 0, (char)0);
		}	

	}

	public long createClass(String name) {
		return createClass(0, name, "");
	}

	public int createEnumerationLiteral(long enumerationId, String name,
			int value) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("createEnumerationLiteral");
		}

		synchronized (rep) {
			return rep.setEnum(enumerationId, name, value);
		}
	}

	public long createObject(long classId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("createObject");
		}

		synchronized (rep) {
			long result = rep.createObject(classId);
			if (debugOn) {
				debug("created "+getClassShortName(classId)+ " ("+result+")");
			}
			return result;
		}
	}

	public long createPackage(String name) {
		return createPackage(name, "");
	}

	public long createPackage(String name, String description) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("createPackage");
		}

		synchronized (rep) {
			return rep.createPackage(name, description, (char)0);
		}

	}

	public int deleteAssociation(long objectId, long associationId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("deleteAssociation " + getClassShortName(getObjectClassId(objectId))
					+ ":" + objectId + "." + getAssociationName(associationId));
		}

		synchronized (rep) {
			return rep.deleteLinkB(associationId, objectId);
		}

	}

	public int deleteAssociation(long objectId1, long associationId,
			long objectId2) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("deleteAssociation " + getClassShortName(getObjectClassId(objectId1))
					+ ":" + objectId1 + "." + getAssociationName(associationId)
					+ "->" + getClassShortName(getObjectClassId(objectId2)) + ":"
					+ objectId2);
		}

		synchronized (rep) {
			return rep.deleteLink(associationId, objectId1, objectId2);
		}

	}

	public int deleteObjectHard(long objectId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("deleteObjectHard " + getClassShortName(getObjectClassId(objectId))
					+ ":" + objectId);
		}

		synchronized (rep) {
			return rep.deleteObjectHard(objectId);
		}

	}

	public int deleteProperty(long objectId, long attributeId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("deleteProperty " + getClassShortName(getObjectClassId(objectId))
					+ ":" + objectId + "." + getAttributeName(attributeId));
		}

		synchronized (rep) {
			return rep.deleteProperty(objectId, attributeId);
		}

	}

	// Two open repositories are equal when their locations are equal
	@Override
	public boolean equals(Object object) {
		if (object == null || !repositoryOpen || !(object instanceof KPRepository)) {
			return false;
		}
		return location.equals(((KPRepository) object).getLocation());
	}


	public void executeTransformation() {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("executeTransformation ()");
		}
		synchronized(rep) {
			rep.startRegisteringTransformationDeletions();
			rep.executeTransformation();
			rep.stopRegisteringTransformationDeletions();
		}
	}

	public void executeTransformation(String dllName) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("executeTransformation (dllName)");
		}
		synchronized(rep) {
			rep.startRegisteringTransformationDeletions();
			rep.executeTransformation(dllName);
			rep.stopRegisteringTransformationDeletions();
		}
	}

	public void executeTransformation(String dllName, String functionName) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("executeTransformation (dllName, functionName)");
		}
		synchronized(rep) {
			rep.startRegisteringTransformationDeletions();
			rep.executeTransformation(dllName, functionName);
			rep.stopRegisteringTransformationDeletions();
		}
	}

	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (repositoryOpen) {
			closeRepository();
		}
	}

	public long getAssociatedObject(long objectId, long associationId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAssociatedObject");
		}

		synchronized (rep) {
			return rep.getLinkedObjectId(associationId, objectId);
		}

	}

	public int getAssociatedObjectCount(long objectId, long associationId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAssociatedObjectCount");
		}

		synchronized (rep) {
			return rep.getLinkedObjectNum(associationId, objectId);
		}

	}

	public long getAssociatedObjectIdByIndex(long objectId,
			long associationId, int index) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAssociatedObjectIdByIndex");
		}

		synchronized (rep) {
			return rep.getLinkedObjectIdByIndex(associationId, objectId, index);
		}

	}

	public char getAssociationCardinality(long associationId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAssociationCardinality");
		}	
		
		synchronized (rep) {
			return rep.getLinkTypeCardinality(associationId);
		}
	}

	public long getAssociationIdByName(long classId, String name) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAssociationIdByName for class ID <" + classId + ">; name <"
					+ name + ">");
		}

		synchronized (rep) {
			return rep.getLinkTypeIdByName(classId, name);
		}

	}

	public long[] getAssociationIdList(long classId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAssociationIdList");
		}

		synchronized (rep) {
			return rep.getLinkTypeIdList(classId);		
		}

	}

	public String getAssociationName(long associationId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAssociationName");
		}
		
		synchronized (rep) {
			return rep.getTypeName(associationId);
		}

	}

	public char getAssociationRole(long associationId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAssociationRole");
		}	
	
		synchronized (rep) {
			return rep.getLinkTypeRole(associationId);
		}

	}

	public long getAssociationTargetClassId(long associationId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAssociationTargetClassId");
		}
		
		synchronized (rep) {
			return rep.getLinkTypeSideObjectTypeId(associationId);
		}

	}

	public long getAttributeIdByName(long classId, String name) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAttributeIdByName for class ID <" + classId + ">; name <" + name + ">");
		}
		
		synchronized (rep) {
			return rep.getPropertyTypeIdByName(classId, name);
		}

	}

	public long[] getAttributeIdList(long classId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAttributeIdList");
		}
		
		synchronized (rep) {
			return rep.getPropertyTypeIdList(classId);		
		}

	}

	public String getAttributeName(long attributeId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAttributeName");
		}
	
		synchronized (rep) {
			return rep.getTypeName(attributeId);
		}

	}

	public char getAttributeType(long attributeId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getAttributeType");
		}
		
		synchronized (rep) {
			return rep.getPropertyBaseType(attributeId);
		}

	}

	public long getClassIdByName(String name) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getClassIdByName");
		}
	
		synchronized (rep) {
			return rep.getObjectTypeIdByName(name);
		}

	}

	public long[] getClassIdList() {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getClassIdList");
		}
		
		synchronized (rep) {
			return rep.getObjectTypeIdList();
		}

	}

	public String getClassName(long classId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getClassName for class ID <" + classId + ">");
		}
		
		synchronized (rep) {
			return rep.getTypeName(classId);
		}

	}
	
	public String getClassShortName(long classId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getClassShortName");
		}
		
		synchronized (rep) {
			return rep.getShortTypeName(classId);
		}

	}

	public String getEnumerationLiteralByIndex(long enumerationId, int index) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getEnumerationLiteralByIndex");
		}
		
		synchronized (rep) {
			return rep.getEnumNameByIndex(enumerationId, index);
		}

	}

	public int getEnumerationLiteralCount(long enumerationId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getEnumerationLiteralCount");
		}
		
		synchronized (rep) {
			return rep.getEnumNameNum(enumerationId);
		}

	}

	public int getEnumerationValueByLiteral(long enumerationId, String literal) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getEnumerationValueByLiteral");
		}
		
		synchronized (rep) {
			return rep.getEnumValueByName(enumerationId, literal);
		}

	}

	public long getExtendsClassId(long classId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getExtendsClassId");
		}	

		synchronized (rep) {
			return rep.getExtendsId(classId);
		}
	}

	public long getInverseAssociationId(long associationId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getInverseAssociationId");
		}	
		
		synchronized (rep) {
			return rep.getInverseLinkTypeId(associationId);
		}

	}

	public String getLocation() {
		return location;
	}

	public long getObjectClassId(long objectId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getObjectClassId");
		}	
		
		synchronized (rep) {
			return rep.getObjectTypeId(objectId);
		}

	}

	public long getObjectCount(long classId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getObjectCount");
		}	
		
		synchronized (rep) {
			return rep.getObjectNum(classId);
		}

	}

	public long getObjectIdByIndex(long classId, int index) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getObjectIdByIndex for class ID <" + classId + ">; index <"
					+ index + ">");
		}
		
		synchronized (rep) {
			return rep.getObjectIdByIndex(classId, index);
		}

	}

	public long getPackageId(long classId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getPackageId");
		}	
		
		synchronized (rep) {
			return rep.getPackageId(classId);
		}

	}

	public long getPackageIdByName(String name) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getPackageIdByName");
		}	
		
		synchronized (rep) {
			return rep.getPackageIdByName(name);
		}

	}

	public String getPackageName(long classId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getPackageName for class ID <" + classId + ">");
		}
	
		synchronized (rep) {
			return rep.getPackageName(classId);
		}

	}

	public String getPropertyValue(long objectId, long attributeId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getPropertyValue");
		}
	
		synchronized (rep) {
			return rep.getPropertyValue(objectId, attributeId);
		}	

	}

	public long[] getTransformationDeletions() {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("getTransformationDeletions");
		}	

		synchronized (rep) {
			return rep.getTransformationDeletions();
		}
	}
	
	@Override
	public int hashCode() {
		return location == null ? 0 : location.hashCode();
	}

	public boolean isOpen() {
		return repositoryOpen;
	}

	public boolean objectExists(long objectId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("objectExists");
		}

		synchronized (rep) {
			return rep.objectExists(objectId) == 1;
		}

	}

	public void openRepository(String location) {
		if (debugOn) {
			debug("openRepository");
		}
		rep.connectRepository4(location);
		repositoryOpen = true;
		this.location = location;

	}

	public void saveRepository() {
		if (repositoryOpen) {
			if (debugOn) {
				debug("saveRepository");
			}
	
			rep.saveRequest(KPRepositoryJNI.TOOL_DATAMANAGER_STOREDATAINDATABASE);
		}
	}

	public void setDebug(boolean debugOn) {
		this.debugOn = debugOn;
	}

	public long setObjectAttribute(long objectId, long attributeId,
			String value) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("setObjectAttribute " + getClassShortName(getObjectClassId(objectId))
					+ ":" + objectId + "." + getAttributeName(attributeId) + " = " + value);
		}
		
		synchronized (rep) {
			return rep.addProperty(objectId, attributeId, value);
		}

	}

	public int setPackage(long classId, long packageId) {
		if (!repositoryOpen) {
			throw new RepositoryNotOpenException();
		}

		if (debugOn) {
			debug("setPackage");
		}

		synchronized (rep) {
			return rep.setPackage(classId, packageId);
		}	

	}

	private void debug(String message) {
		System.out.println(">REP.OP.> " + message);
	}

}
