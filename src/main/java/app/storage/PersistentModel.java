/*
 * Saves and restores an object's fields as a UTF-8 JSON file using reflection. saveFile builds a
 * JSONObject from the declared fields of mLevel classes, starting at the runtime class, turning
 * String and Long lists, String-keyed maps and listed force fields into JSON, and writes it to the
 * path from getLocalFullPath. readFromFile parses that file, and setObjectWithJSONObject writes
 * each key back into the field of the same name, converting values back to lists, maps, enums and
 * nested objects. The mEncrypted flag, fixed in the constructor, picks which file name and
 * directory list form the path, and ignore fields are skipped both when saving and when loading.
 */
package app.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppContext;
import app.debug.ErrorReporter;

public class PersistentModel {
	// whole file name
	public String mLocalFileName = "";
	/**
	 * Used instead of mLocalFileName when mEncrypted is false. Either may be empty, in which case
	 * getLocalFullPath uses the simple class name.
	 */
	public String mDecryptedLocalFileName = "";

	/**
	 * Number of classes, from the runtime class upward, whose declared fields are saved and
	 * searched when loading. The constructor sets it to 1, so by default only the concrete
	 * subclass's own fields take part, not those declared here.
	 */
	protected int mLevel = 0;

	// stream data files get no ".txt" suffix in the decrypted path
	protected boolean mIsStreamData = false;

	// can set ignore fields:
	private ArrayList mAryIgnoreFields = new ArrayList();

	/**
	 * Names listed here are neither written by saveFile nor assigned by readFromFile.
	 */
	public void addIgnoreField(String sField) {
		mAryIgnoreFields.add(sField);
	}

	// can set force fields
	private ArrayList mAryForceFields = new ArrayList();

	/**
	 * A force field holds a nested object. It is written as a JSON object of that object's own
	 * declared fields, and read back by creating the field's type with its no-argument constructor
	 * and filling it from the nested JSON. Nested objects get no ignore or force lists.
	 */
	public void addForceField(String sForce) {
		mAryForceFields.add(sForce);
	}

	/**
	 * Collects public fields by name, including inherited ones such as the two file-name fields;
	 * unlike getJsonObject it does not reach private or protected fields. A field whose value
	 * cannot be read is printed and left out.
	 */
	public HashMap getModelHashMap() {
		HashMap map = new HashMap();
		Field[] fields = this.getClass().getFields();
		for (Field field : fields) {
			try {
				map.put(field.getName(), field.get(this));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Field initializers, including mEncrypted = false declared below, run before this body, so
	 * the value chosen here is the one that holds: true unless AppContext reports decrypted
	 * storage.
	 */
	public PersistentModel() {
		if (!AppContext.isDecryptedStorage()) {
			mEncrypted = true;
		} else {
			mEncrypted = false;
		}
		mLevel = 1;
	}

	// selects the encrypted file name and directories
	private boolean mEncrypted = false;

	// local path
	private ArrayList mAryDirectories = new ArrayList();
	/**
	 * Directory segments joined in order under the root directory. mAryDirectories is used when
	 * mEncrypted is true, this list otherwise.
	 */
	private ArrayList mAryDecryptedDirectories = new ArrayList();

	public void addDirectory(String sDir) {
		mAryDirectories.add(sDir);
	}

	public void addDecryptedDirectory(String sDir) {
		mAryDecryptedDirectories.add(sDir);
	}

	/**
	 * Truncates the list to index entries and then appends sDir, so any deeper segments are
	 * dropped. Example: [a, b, c] with index 1 becomes [a, sDir]. If the list is shorter than
	 * index, sDir is simply appended at the end.
	 */
	public void setDirectory(String sDir, int index) {
		while (mAryDirectories.size() > index) {
			int idx = mAryDirectories.size() - 1;
			mAryDirectories.remove(idx);
		}
		mAryDirectories.add(sDir);
	}

	/**
	 * Same truncate-then-append rule, applied to the list used when mEncrypted is false.
	 */
	public void setDecryptedDirectory(String sDir, int index) {
		while (mAryDecryptedDirectories.size() > index) {
			int idx = mAryDecryptedDirectories.size() - 1;
			mAryDecryptedDirectories.remove(idx);
		}
		mAryDecryptedDirectories.add(sDir);
	}

	/**
	 * Returns true here; isLocalFileExist, saveFile and removeFile stop early when it returns
	 * false.
	 */
	public boolean generateLocalFullPath() {
		return true;
	}

	/**
	 * Joins the root directory, each segment of the selected list, then the file name. Example:
	 * mEncrypted false, empty name, class UserModel, root /r and segments data and users give
	 * /r/data/users/UserModel.txt. With mEncrypted true or mIsStreamData set, no .txt is added.
	 */
	public String getLocalFullPath() {
		String pathName;
		if (mEncrypted)
			pathName = mLocalFileName;
		else
			pathName = mDecryptedLocalFileName;

		if (pathName == null || pathName.length() <= 0)
			pathName = getClass().getSimpleName();
		if (!mEncrypted && !mIsStreamData && !pathName.endsWith(".txt")) {
			pathName += ".txt";
		}

		String sPath = "";

		if (AppContext.getRootDirectory().length() > 0) {
			sPath = AppContext.getRootDirectory();
		}

		ArrayList aryDir;
		if (mEncrypted)
			aryDir = mAryDirectories;
		else
			aryDir = mAryDecryptedDirectories;

		for (Object oSubDir : aryDir) {
			sPath = new File(sPath, (String) oSubDir).toString();
		}

		ErrorReporter.checkDirectory(sPath);
		return new File(sPath, pathName).toString();
	}

	/**
	 * True only for an existing regular file, so a directory at that path counts as absent.
	 */
	public boolean isLocalFileExist() {
		if (!generateLocalFullPath())
			return false;

		String sPath = getLocalFullPath();

		File fileTest = new File(sPath);
		if (fileTest.exists() && fileTest.isFile())
			return true;

		return false;
	}

	/**
	 * Returns false when the file is missing, cannot be opened or read, is empty, or is not a JSON
	 * object. Otherwise it returns setObjectWithJSONObject's result, which can be true even when
	 * some keys were skipped.
	 */
	public boolean readFromFile() {
		// check file exist:
		if (!isLocalFileExist())
			return false;

		// get the Full path of file:
		String sLocalFullPath = getLocalFullPath();

		// read from file :
		File file = new File(sLocalFullPath);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			ErrorReporter.error();
			return false;
		}

		byte[] buffer;
		try {
			// The buffer is sized from available() and filled with one read call.
			int length = fis.available();
			buffer = new byte[length];
			fis.read(buffer);
			fis.close();
		} catch (IOException e) {
			try { fis.close(); } catch (IOException e2) { }
			return false;
		}

		// decode the bytes as a UTF-8 string
		String strJSON = EncodingUtils.getString(buffer, "UTF-8");
		if (strJSON == null)
			return false;
		// An empty file yields an empty string and is treated as nothing to load.
		if (strJSON.length() == 0)
			return false;

		// change string to JSONObject
		JSONObject object;
		try {
			object = new JSONObject(strJSON);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.error();
			ErrorReporter.detail(e.toString());
			return false;
		}

		// Fields whose keys are absent from the JSON keep their current values.
		return setObjectWithJSONObject(this, object, mLevel, mAryForceFields,
				mAryIgnoreFields);
	}

	/**
	 * For each key, finds the field of that name on model and assigns the converted value. Unknown
	 * keys, enum or nested-object failures and assignment errors skip only that key. A list or map
	 * value of the wrong JSON shape returns false at once, leaving keys already assigned in place.
	 * Search depth comes from mLevel, not nlevel.
	 */
	private boolean setObjectWithJSONObject(Object oInputModel,
			JSONObject jSource, int nlevel, ArrayList aryForceFields,
			ArrayList aryIgnoreFields) {
		Object model;
		if (oInputModel != null)
			model = oInputModel;
		else
			model = this;
		Iterator<?> it = jSource.keys();
		while (it.hasNext()) {
			String sKey = (String) it.next();
			if (aryIgnoreFields != null && aryIgnoreFields.contains(sKey)) {
				continue;
			}
			Object jTemp;
			try {
				jTemp = jSource.get(sKey);
			} catch (JSONException e) {
				e.printStackTrace();
				ErrorReporter.error();
				continue;
			}
			// getDeclaredField returns null for names not found within mLevel classes, so extra
			// JSON keys are ignored.
			Field field = this.getDeclaredField(model, sKey);
			if (field == null) {
				continue;
			}
			// The generic type is matched by its string form, so only fields declared exactly as
			// ArrayList<String> get this conversion.
			if (jTemp != null
					&& field.getGenericType().toString()
							.equals("java.util.ArrayList<java.lang.String>")) {
				if (jTemp instanceof JSONArray) {
					JSONArray jarray = (JSONArray) jTemp;
					ArrayList list = new ArrayList();
					for (int i = 0; i < jarray.length(); i++) {
						try {
							list.add(jarray.getString(i));
						} catch (JSONException e) {
							e.printStackTrace();
							ErrorReporter.error();
							ErrorReporter.detail(e.toString());
							return false;
						}
					}
					jTemp = list;
				} else {
					ErrorReporter.error();
					return false;
				}
			}
			// Same conversion for ArrayList<Long>. getLong failing on an element aborts the whole
			// read.
			if (jTemp != null
					&& field.getGenericType().toString()
							.equals("java.util.ArrayList<java.lang.Long>")) {
				if (jTemp instanceof JSONArray) {
					JSONArray jarray = (JSONArray) jTemp;
					ArrayList list = new ArrayList();
					for (int i = 0; i < jarray.length(); i++) {
						try {
							list.add(jarray.getLong(i));
						} catch (JSONException e) {
							e.printStackTrace();
							ErrorReporter.error();
							ErrorReporter.detail(e.toString());
							return false;
						}
					}
					jTemp = list;
				} else {
					ErrorReporter.error();
					return false;
				}
			}
			// Covers String-keyed maps whose value type is a java.lang class, such as
			// HashMap<String, Integer>. Values are copied as JSONObject.get returns them, so
			// nested arrays or objects stay JSON types and numbers keep the parser's boxed type.
			if (jTemp != null
					&& field.getGenericType().toString()
							.startsWith("java.util.HashMap" + "<java.lang.String, java.lang.")) {
				if (!(jTemp instanceof JSONObject)) {
					ErrorReporter.error();
					return false;
				}
				JSONObject jobject = (JSONObject) jTemp;
				HashMap hash = new HashMap();
				Iterator<?> itObject = jobject.keys();
				while (itObject.hasNext()) {
					String sObjectkey = (String) itObject.next();
					Object oObjectValue;
					try {
						oObjectValue = jobject.get(sObjectkey);
					} catch (JSONException e) {
						e.printStackTrace();
						ErrorReporter.error();
						ErrorReporter.detail(sObjectkey);
						return false;
					}
					hash.put(sObjectkey, oObjectValue);
				}
				jTemp = hash;
			}

			// Enum fields are set through the enum's static valueOf(String). A JSON value that is
			// not a String, or not a constant name, makes invoke throw, and the key is skipped.
			if (field.getType().isEnum()) {
				Class<?> mClass = field.getType();
				Method mMethod;
				try {
					mMethod = mClass.getDeclaredMethod("valueOf",
							new Class<?>[] { String.class });
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					ErrorReporter.error();
					ErrorReporter.detail(e.toString());
					continue;
				}
				Object result;
				try {
					// The first invoke argument is ignored because valueOf is static.
					result = mMethod.invoke(mClass, jTemp);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					ErrorReporter.error();
					ErrorReporter.detail(e.toString());
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					ErrorReporter.error();
					ErrorReporter.detail(e.toString());
					continue;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					ErrorReporter.error();
					ErrorReporter.detail(e.toString());
					continue;
				}
				jTemp = result;
			}
			// Only a nested fill that returns true is assigned; otherwise the field keeps its old
			// value.
			if (aryForceFields != null && aryForceFields.contains(field.getName())) {
				if (!(jTemp instanceof JSONObject)) {
					ErrorReporter.error();
					continue;
				}
				// get create field instance
				JSONObject jobject = (JSONObject) jTemp;
				Object forceFieldObject;
				try {
					forceFieldObject = field.getType().newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
					ErrorReporter.error();
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					ErrorReporter.error();
					continue;
				}
				if (!setObjectWithJSONObject(forceFieldObject, jobject, 1,
						null, null)) {
					ErrorReporter.error();
					continue;
				}
				jTemp = forceFieldObject;
			}
			// setAccessible lets private and protected fields be assigned. A value that does not
			// fit the field, such as a Double for an int field, makes set throw; the details are
			// reported and the key is skipped.
			field.setAccessible(true);
			try {
				field.set(model, jTemp);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				ErrorReporter.error();
				ErrorReporter.detail(e.toString());
				ErrorReporter.detail(field.getName());
				ErrorReporter.detail(field.getGenericType().toString());
				ErrorReporter.detail(field.getType().toString());
				ErrorReporter.detail("" + field.getType().isEnum());
				ErrorReporter.detail(field.getDeclaringClass().toString());
				ErrorReporter.detail("" + field.getDeclaringClass().isEnum());
				continue;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				ErrorReporter.error();
				ErrorReporter.detail(e.toString());
				ErrorReporter.detail(field.getName());
				ErrorReporter.detail(field.getGenericType().toString());
				ErrorReporter.detail(field.getType().toString());
				continue;
			}
		}
		// Returns true even if individual keys were skipped.
		return true;
	}

	/**
	 * Gathers declared fields, private ones included, from nlevel classes starting at the object's
	 * runtime class, leaving out fields whose type is Runnable. Static and ignored fields are
	 * skipped and force fields recurse one class deep. A list or map field holding a value of
	 * another class ends the loop and returns the fields gathered so far.
	 */
	private JSONObject getJsonObject(Object oModel, int nlevel,
			ArrayList aryForceFields, ArrayList aryIgnoreFields) {
		ArrayList superClasses = new ArrayList();
		Class clazz;
		if (oModel != null) {
			clazz = oModel.getClass();
		} else {
			clazz = this.getClass();
		}
		// collect the declared fields of nlevel classes up the hierarchy
		for (int i = 0; i < nlevel; i++) {

			for (Field field : clazz.getDeclaredFields()) {
				if (!field.getGenericType().toString()
						.equals("java.lang.Runnable"))
					superClasses.add(field);
			}
			clazz = clazz.getSuperclass();
		}

		JSONObject jObject = new JSONObject();

		for (Object obj : superClasses) {
			Field field = (Field) obj;
			if (aryIgnoreFields != null
					&& aryIgnoreFields.contains(field.getName())) {
				continue;
			}
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			field.setAccessible(true);
			// If reading the field fails, value stays null and the key ends up absent.
			Object value = null;
			try {
				if (oModel != null) {
					value = field.get(oModel);
				} else {
					value = field.get(this);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				ErrorReporter.error();
				ErrorReporter.detail(e.toString());
				ErrorReporter.detail(field.getName());
				ErrorReporter.detail(field.getGenericType().toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				ErrorReporter.error();
				ErrorReporter.detail(e.toString());
				ErrorReporter.detail(field.getName());
				ErrorReporter.detail(field.getGenericType().toString());
			}

			if (value != null) {
				if (field.getGenericType().toString()
						.equals("java.util.ArrayList<java.lang.String>")) {
					if (value instanceof ArrayList) {
						ArrayList list = (ArrayList) value;
						value = new JSONArray(list);
					} else {
						ErrorReporter.error();
						return jObject;
					}
				}
				if (field.getGenericType().toString()
						.equals("java.util.ArrayList<java.lang.Long>")) {
					if (value instanceof ArrayList) {
						ArrayList list = (ArrayList) value;
						value = new JSONArray(list);
					} else {
						ErrorReporter.error();
						return jObject;
					}
				}
				if (field.getGenericType().toString()
						.startsWith("java.util.HashMap"+"<java.lang.String, java.lang.")) {
					if (value instanceof HashMap) {
						HashMap hash = (HashMap) value;
						value = new JSONObject(hash);
					} else {
						ErrorReporter.error();
						return jObject;
					}
				}
			}

			// A force field is serialized from the nested object's own declared fields only, with
			// no ignore or force lists.
			if (value != null && aryForceFields != null && aryForceFields.contains(field.getName())) {
				// get next json object
				value = getJsonObject(value, 1, null, null);

			}
			// org.json's put with a null value removes the name, so null fields are absent from
			// the file and, on load, keep their current value. NaN or infinite doubles make put
			// throw; the field is reported and left out.
			try {
				jObject.put(field.getName(), value);
			} catch (JSONException e) {
				e.printStackTrace();
				ErrorReporter.error();
				ErrorReporter.detail(e.toString());
				ErrorReporter.detail(field.getName());
				ErrorReporter.detail(field.getGenericType().toString());
			}
		}
		return jObject;
	}

	/**
	 * Returns true once the bytes are handed to protectedWriteToFile, which reports its own write
	 * failures without changing this result.
	 */
	public boolean saveFile() {

		if (!generateLocalFullPath())
			return false;

		JSONObject jObject = this.getJsonObject(null, mLevel,
				mAryForceFields, mAryIgnoreFields);

		// Ignored names are also removed from the top-level object after it is built.
		if (!mAryIgnoreFields.isEmpty()) {
			for(Object obj : mAryIgnoreFields) {
				String str = (String) obj;
				jObject.remove(str);
			}
		}

		byte[] bytes;
		try {
			// UTF8 is a Java alias of UTF-8, matching the decoding in readFromFile.
			bytes = jObject.toString().getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ErrorReporter.error();
			return false;
		}
		protectedWriteToFile(bytes, getLocalFullPath());
		return true;
	}

	/**
	 * Deletes the file at the current path when it exists; the result of delete is not checked.
	 */
	public void removeFile() {
		if (!generateLocalFullPath())
			return;

		String sPath = getLocalFullPath();
		File fileTest = new File(sPath);
		if (fileTest.exists()) {
			fileTest.delete();
		}
	}

	/**
	 * Get the right field instance from the object and his parent's
	 * 
	 * @param oObject
	 *            instance of object
	 * @param strName
	 *            name of field in the object
	 * @return the field that can set Accessible and input value to the object
	 */
	private Field getDeclaredField(Object oObject, String strName) {
		if (strName == null) {
			ErrorReporter.error();
			return null;
		}
		if (strName.length() == 0) {
			ErrorReporter.error();
			return null;
		}
		Field field = null;
		Class<?> clazz;
		if (oObject == null) {
			clazz = this.getClass();
		} else {
			clazz = oObject.getClass();
		}
		// Tries up to mLevel classes, moving to the superclass after each miss. With mLevel 1 only
		// the object's own class is searched, so a field declared in a superclass is not found and
		// null is returned.
		for (int i = 0; i < mLevel; i++) {
			try {
				field = clazz.getDeclaredField(strName);
				break;
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
				continue;
			}
		}
		return field;
	}

	/**
	 * Returns the whole file content, or null if the file is missing or cannot be opened or read;
	 * an empty file gives an empty array.
	 */
	protected byte[] protectedReadFromFile(String localPath) {
		// get the Full path of file:
		File file = new File(localPath);
		if (!file.exists())
			return null;

		// read from file :
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			return null;
		}

		byte[] buffer;
		try {
			int length = fis.available();
			buffer = new byte[length];
			fis.read(buffer);
			fis.close();
			return buffer;
		} catch (IOException e) {
			try { fis.close(); } catch (IOException e2) { }
			return null;
		}
	}

	/**
	 * Creates the file if missing, then opens it with FileOutputStream, which truncates existing
	 * content before writing. Errors are reported through ErrorReporter and end the write, and the
	 * finally block closes the stream either way. createNewFile does not create directories, so
	 * the parent must already exist.
	 */
	protected void protectedWriteToFile(byte[] content, String localPath) {
		File file = new File(localPath);
		if (!file.exists()) {
			try {
				if (!file.createNewFile()) {
					ErrorReporter.error();
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				ErrorReporter.error();
				ErrorReporter.detail(e.toString());
				ErrorReporter.detail("localPath:" + localPath);
				return;
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(localPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ErrorReporter.error();
			ErrorReporter.detail(e.toString());
			return;
		}
		try {
			fos.write(content);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			ErrorReporter.error();
			ErrorReporter.detail(e.toString());
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				ErrorReporter.error();
				ErrorReporter.detail(e.toString());
				return;
			}
		}
	}
}
