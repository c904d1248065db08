// Stand-in for the product's native repository (the KPRepJNI bridge over the mii_rep engine), which
// can't be had here. A small working repository in memory: it implements the native methods of
// KPRepositoryJNI that KPRepository calls, keeps what it is told and answers from that, and stores
// itself in its own data file in the repository folder. See ../shared/native-standin.md.
#include <jni.h>
#include <dlfcn.h>
#include <algorithm>
#include <cstdio>
#include <fstream>
#include <map>
#include <string>
#include <utility>
#include <vector>

using namespace std;

enum Kind { PACKAGE = 1, CLASS, ATTRIBUTE, LINK_TYPE, OBJECT };

struct Entity {
	int kind = 0;
	string name, shortName;
	long pkg = 0, base = 0;                     // holding package; base class of a class
	int type = 0;                               // attribute: base type
	vector<pair<string, int>> literals;         // attribute: enumeration literals
	vector<long> attributes;                    // class: attached attributes
	long side = 0, inverse = 0;                 // link type: its side's class, its inverse
	int cardinality = 0, role = 0;              // link type: its side's
	long cls = 0;                               // object: its class
	map<long, string> values;                   // object: attribute -> value
	map<long, vector<long>> links;              // object: link type -> linked objects, link order
};

static const char *DATA_FILE = "/standin-repository.dat";
static map<long, Entity> store;                 // by id, so in creation order
static long nextId = 1;
static string folder;
static bool registering = false;
static vector<long> deletions;

// the entity with that id, where it is of that kind (0: any)
static Entity *lookup(long id, int kind = 0) {
	auto it = store.find(id);
	return it != store.end() && (!kind || it->second.kind == kind) ? &it->second : nullptr;
}

static long add(const Entity &e) {
	store[nextId] = e;
	return nextId++;
}

static string str(JNIEnv *env, jstring s) {
	if (!s) return "";
	const char *c = env->GetStringUTFChars(s, nullptr);
	string r(c);
	env->ReleaseStringUTFChars(s, c);
	return r;
}

static jlongArray ids(JNIEnv *env, const vector<long> &v) {
	jlongArray a = env->NewLongArray(v.size());
	vector<jlong> j(v.begin(), v.end());
	env->SetLongArrayRegion(a, 0, j.size(), j.data());
	return a;
}

static long byName(int kind, const string &name) {
	for (auto &p : store)
		if (p.second.kind == kind && p.second.name == name) return p.first;
	return 0;
}

static bool removeLink(long linkType, long o1, long o2) {
	Entity *a = lookup(o1, OBJECT), *b = lookup(o2, OBJECT), *t = lookup(linkType, LINK_TYPE);
	if (!a || !b || !t) return false;
	vector<long> &ab = a->links[linkType], &ba = b->links[t->inverse];
	auto i = find(ab.begin(), ab.end(), o2);
	if (i == ab.end()) return false;
	ab.erase(i);
	ba.erase(find(ba.begin(), ba.end(), o1));
	return true;
}

// link types that lead away from a class: those whose inverse's side it is
static vector<long> linkTypesFrom(long classId) {
	vector<long> r;
	for (auto &p : store)
		if (p.second.kind == LINK_TYPE && lookup(p.second.inverse, LINK_TYPE)->side == classId) r.push_back(p.first);
	return r;
}

// data file: numbers apart by spaces, a string as its length, ':' and its bytes
static void put(ostream &o, const string &s) { o << s.size() << ':' << s << ' '; }

static string get(istream &i) {
	size_t n = 0;
	i >> n;
	i.get();
	string s(n, '\0');
	i.read(&s[0], n);
	return s;
}

static bool save() {
	ofstream o(folder + DATA_FILE, ios::binary);
	for (auto &p : store) {
		const Entity &e = p.second;
		o << p.first << ' ' << e.kind << ' ';
		put(o, e.name);
		put(o, e.shortName);
		o << e.pkg << ' ' << e.base << ' ' << e.type << ' ' << e.side << ' ' << e.inverse << ' '
			<< e.cardinality << ' ' << e.role << ' ' << e.cls << ' ' << e.literals.size() << ' ';
		for (auto &l : e.literals) { put(o, l.first); o << l.second << ' '; }
		o << e.attributes.size() << ' ';
		for (long a : e.attributes) o << a << ' ';
		o << e.values.size() << ' ';
		for (auto &v : e.values) { o << v.first << ' '; put(o, v.second); }
		o << e.links.size() << ' ';
		for (auto &l : e.links) {
			o << l.first << ' ' << l.second.size() << ' ';
			for (long x : l.second) o << x << ' ';
		}
		o << '\n';
	}
	return o.good();
}

static void load() {
	ifstream i(folder + DATA_FILE, ios::binary);
	long id;
	while (i >> id) {
		Entity &e = store[id];
		size_t n, m;
		i >> e.kind;
		e.name = get(i);
		e.shortName = get(i);
		i >> e.pkg >> e.base >> e.type >> e.side >> e.inverse >> e.cardinality >> e.role >> e.cls >> n;
		while (n--) { string l = get(i); int v; i >> v; e.literals.push_back({l, v}); }
		i >> n;
		while (n--) { long a; i >> a; e.attributes.push_back(a); }
		i >> n;
		while (n--) { long a; i >> a; e.values[a] = get(i); }
		i >> n;
		while (n--) {
			long t, x;
			i >> t >> m;
			vector<long> &v = e.links[t];
			while (m--) { i >> x; v.push_back(x); }
		}
		nextId = max(nextId, id + 1);
	}
}

static void clear() {
	store.clear();
	nextId = 1;
	registering = false;
	deletions.clear();
}

#define FN(ret, name, ...) extern "C" JNIEXPORT ret JNICALL \
	Java_lv_lu_mii_repository_KPImpl_KPRepositoryJNI_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

// a getter that answers one field of the entity of that kind (0: any), 0 where there is none
#define FIELD(ret, name, kind, field) FN(ret, name, jlong id) { \
	Entity *e = lookup(id, kind); \
	return e ? e->field : 0; \
}

// ---- repository ----
FN(jint, connectRepository4, jstring location) {
	clear();
	folder = str(env, location);
	load();
	return 1;
}

FN(jint, disconnectRepository4) {
	clear();
	folder.clear();
	return 1;
}

FN(jint, saveRequest, jint toolId) {
	return toolId == 8 ? save() : 1;            // 8: TOOL_DATAMANAGER_STOREDATAINDATABASE
}

// ---- packages ----
FN(jlong, createPackage, jstring name, jstring description, jchar toolId) {
	Entity e;
	e.kind = PACKAGE;
	e.name = str(env, name);
	return e.name.empty() ? 0 : add(e);
}

FN(jlong, getPackageIdByName, jstring name) { return byName(PACKAGE, str(env, name)); }

FN(jint, setPackage, jlong entityId, jlong packageId) {
	Entity *e = lookup(entityId);
	if (!e || !lookup(packageId, PACKAGE)) return 0;
	e->pkg = packageId;
	return 1;
}

FIELD(jlong, getPackageId, 0, pkg)

FN(jstring, getPackageName, jlong id) {
	Entity *e = lookup(id), *p = e ? lookup(e->pkg, PACKAGE) : nullptr;
	return env->NewStringUTF(p ? p->name.c_str() : "");
}

// ---- classes ----
FN(jlong, createObjectType1, jlong packageId, jstring name, jstring englishName, jstring description,
		jstring iconFileName, jchar toolId, jstring helpFile, jlong noLTopicDH, jchar extendsFlag) {
	Entity e;
	e.kind = CLASS;
	e.name = str(env, name);
	e.shortName = str(env, englishName);
	if (lookup(packageId, PACKAGE)) {
		e.pkg = packageId;
	} else if (Entity *base = lookup(packageId, CLASS)) {
		e.base = packageId;
		e.pkg = base->pkg;
	} else if (packageId) {
		return 0;
	}
	return e.name.empty() ? 0 : add(e);
}

FIELD(jlong, getExtendsId, CLASS, base)

FN(jlong, getObjectTypeIdByName, jstring name) { return byName(CLASS, str(env, name)); }

FN(jlongArray, getObjectTypeIdList) {
	vector<long> r;
	for (auto &p : store)
		if (p.second.kind == CLASS) r.push_back(p.first);
	return ids(env, r);
}

FN(jstring, getTypeName, jlong id) {
	Entity *e = lookup(id);
	return env->NewStringUTF(e ? e->name.c_str() : "");
}

FN(jstring, getShortTypeName, jlong id) {
	Entity *e = lookup(id);
	return env->NewStringUTF(!e ? "" : (e->shortName.empty() ? e->name : e->shortName).c_str());
}

// ---- attributes ----
FN(jlong, createPropertyType, jstring name, jstring description, jchar baseType, jchar cardinality,
		jstring enumType, jstring defaultValue) {
	Entity e;
	e.kind = ATTRIBUTE;
	e.name = str(env, name);
	e.type = baseType;
	return e.name.empty() ? 0 : add(e);
}

FN(jint, addPropertyType, jlong classId, jlong attributeId) {
	Entity *c = lookup(classId, CLASS);
	if (!c || !lookup(attributeId, ATTRIBUTE)) return 0;
	if (find(c->attributes.begin(), c->attributes.end(), attributeId) == c->attributes.end())
		c->attributes.push_back(attributeId);
	return 1;
}

FN(jlongArray, getPropertyTypeIdList, jlong classId) {
	Entity *c = lookup(classId, CLASS);
	return ids(env, c ? c->attributes : vector<long>());
}

FN(jlong, getPropertyTypeIdByName, jlong classId, jstring name) {
	Entity *c = lookup(classId, CLASS);
	string n = str(env, name);
	if (c)
		for (long a : c->attributes)
			if (store[a].name == n) return a;
	return 0;
}

FIELD(jchar, getPropertyBaseType, ATTRIBUTE, type)

// ---- enumerations ----
FN(jint, setEnum, jlong attributeId, jstring literal, jint value) {
	Entity *a = lookup(attributeId, ATTRIBUTE);
	if (!a) return 0;
	string l = str(env, literal);
	for (auto &p : a->literals)
		if (p.first == l) { p.second = value; return 1; }
	a->literals.push_back({l, value});
	return 1;
}

FN(jint, getEnumNameNum, jlong attributeId) {
	Entity *a = lookup(attributeId, ATTRIBUTE);
	return a ? a->literals.size() : 0;
}

FN(jstring, getEnumNameByIndex, jlong attributeId, jint index) {
	Entity *a = lookup(attributeId, ATTRIBUTE);
	bool in = a && index >= 0 && (size_t) index < a->literals.size();
	return env->NewStringUTF(in ? a->literals[index].first.c_str() : "");
}

FN(jint, getEnumValueByName, jlong attributeId, jstring literal) {
	Entity *a = lookup(attributeId, ATTRIBUTE);
	string l = str(env, literal);
	if (a)
		for (auto &p : a->literals)
			if (p.first == l) return p.second;
	return -1;
}

// ---- link types ----
FN(jlong, createLinkType1, jstring name, jstring englishName, jstring description, jlong sideObjectTypeId,
		jchar cardinality, jchar role, jlong inverseSideObjectTypeId, jchar inverseCardinality,
		jchar inverseRole, jstring iconFileName, jstring allowedDocuments, jstring smallBitmapFileName,
		jchar toolId) {
	Entity l, i;
	l.kind = i.kind = LINK_TYPE;
	l.name = str(env, name);
	l.shortName = str(env, englishName);
	i.name = str(env, description);
	l.side = sideObjectTypeId;
	l.cardinality = cardinality;
	l.role = role;
	i.side = inverseSideObjectTypeId;
	i.cardinality = inverseCardinality;
	i.role = inverseRole;
	if (l.name.empty() || !lookup(l.side, CLASS) || !lookup(i.side, CLASS)) return 0;
	l.inverse = nextId + 1;
	i.inverse = nextId;
	add(l);
	return add(i) - 1;
}

FIELD(jint, getInverseLinkTypeId, LINK_TYPE, inverse)
FIELD(jlong, getLinkTypeSideObjectTypeId, LINK_TYPE, side)
FIELD(jchar, getLinkTypeCardinality, LINK_TYPE, cardinality)
FIELD(jchar, getLinkTypeRole, LINK_TYPE, role)

FN(jlongArray, getLinkTypeIdList, jlong classId) { return ids(env, linkTypesFrom(classId)); }

FN(jlong, getLinkTypeIdByName, jlong classId, jstring name) {
	string n = str(env, name);
	for (long l : linkTypesFrom(classId))
		if (store[l].name == n) return l;
	return 0;
}

// ---- objects ----
FN(jlong, createObject, jlong classId) {
	if (!lookup(classId, CLASS)) return 0;
	Entity e;
	e.kind = OBJECT;
	e.cls = classId;
	return add(e);
}

static vector<long> objectsOf(long classId) {
	vector<long> r;
	for (auto &p : store)
		if (p.second.kind == OBJECT && p.second.cls == classId) r.push_back(p.first);
	return r;
}

FN(jint, getObjectNum, jlong classId) { return objectsOf(classId).size(); }

FN(jlong, getObjectIdByIndex, jlong classId, jint index) {
	vector<long> r = objectsOf(classId);
	return index >= 0 && (size_t) index < r.size() ? r[index] : 0;
}

FN(jint, objectExists, jlong id) { return lookup(id, OBJECT) != nullptr; }

FIELD(jlong, getObjectTypeId, OBJECT, cls)

FN(jint, deleteObjectHard, jlong id) {
	Entity *o = lookup(id, OBJECT);
	if (!o) return 0;
	for (auto &l : o->links)
		for (long p : vector<long>(l.second)) removeLink(l.first, id, p);
	store.erase(id);
	if (registering) deletions.push_back(id);
	return 1;
}

// ---- attribute values ----
FN(jint, addProperty, jlong objectId, jlong attributeId, jstring value) {
	Entity *o = lookup(objectId, OBJECT);
	if (!o || !lookup(attributeId, ATTRIBUTE)) return 0;
	o->values[attributeId] = str(env, value);
	return 1;
}

FN(jstring, getPropertyValue, jlong objectId, jlong attributeId) {
	Entity *o = lookup(objectId, OBJECT);
	auto it = o ? o->values.find(attributeId) : map<long, string>::iterator();
	return env->NewStringUTF(o && it != o->values.end() ? it->second.c_str() : "");
}

FN(jint, deleteProperty, jlong objectId, jlong attributeId) {
	Entity *o = lookup(objectId, OBJECT);
	return o ? o->values.erase(attributeId) : 0;
}

// ---- links ----
FN(jint, createLink, jlong linkTypeId, jlong objectId1, jlong objectId2) {
	Entity *a = lookup(objectId1, OBJECT), *b = lookup(objectId2, OBJECT), *t = lookup(linkTypeId, LINK_TYPE);
	if (!a || !b || !t) return 0;
	vector<long> &ab = a->links[linkTypeId];
	if (find(ab.begin(), ab.end(), objectId2) == ab.end()) {
		ab.push_back(objectId2);
		b->links[t->inverse].push_back(objectId1);
	}
	return 1;
}

static const vector<long> &linked(long linkTypeId, long objectId) {
	static const vector<long> none;
	Entity *o = lookup(objectId, OBJECT);
	auto it = o ? o->links.find(linkTypeId) : map<long, vector<long>>::iterator();
	return o && it != o->links.end() ? it->second : none;
}

FN(jint, alreadyConnected, jlong linkTypeId, jlong objectId1, jlong objectId2) {
	const vector<long> &v = linked(linkTypeId, objectId1);
	return find(v.begin(), v.end(), objectId2) != v.end();
}

FN(jint, getLinkedObjectNum, jlong linkTypeId, jlong objectId) { return linked(linkTypeId, objectId).size(); }

FN(jlong, getLinkedObjectIdByIndex, jlong linkTypeId, jlong objectId, jint index) {
	const vector<long> &v = linked(linkTypeId, objectId);
	return index >= 0 && (size_t) index < v.size() ? v[index] : 0;
}

FN(jlong, getLinkedObjectId, jlong linkTypeId, jlong objectId) {
	const vector<long> &v = linked(linkTypeId, objectId);
	return v.empty() ? 0 : v[0];
}

FN(jint, deleteLink, jlong linkTypeId, jlong objectId1, jlong objectId2) {
	return removeLink(linkTypeId, objectId1, objectId2);
}

FN(jint, deleteLinkB, jlong linkTypeId, jlong objectId) {
	vector<long> v = linked(linkTypeId, objectId);
	for (long p : v) removeLink(linkTypeId, objectId, p);
	return !v.empty();
}

// ---- transformations ----
FN(jint, startRegisteringTransformationDeletions) {
	deletions.clear();
	registering = true;
	return 1;
}

FN(jint, stopRegisteringTransformationDeletions) {
	registering = false;
	return 1;
}

FN(jlongArray, getTransformationDeletions) { return ids(env, deletions); }

FN(void, executeTransformation, jstring dllName, jstring functionName) {
	string dll = str(env, dllName), function = str(env, functionName);
	void *lib = dlopen(dll.c_str(), RTLD_NOW);
	if (!lib) {
		fprintf(stderr, "executeTransformation: can't load %s: %s\n", dll.c_str(), dlerror());
		return;
	}
	typedef int (*Transformation)(JNIEnv *, jobject);
	Transformation run = (Transformation) dlsym(lib, function.c_str());
	if (run)
		run(env, self);
	else
		fprintf(stderr, "executeTransformation: no function %s in %s\n", function.c_str(), dll.c_str());
	dlclose(lib);
}
