/*
 * Static helpers for Nashorn scripts that run on job threads, keyed to the running job by the
 * current thread's name. isExecutionThread and isAsyncExecutionThread test that name, and
 * getCurrentContext pulls a hex token out of it to look up the ScriptContext in
 * ScriptContextFactory.contextsPerThread. normalizePath, checkHost and classToJSObject all read
 * that context, so they are meant to be called from such a thread. toJava converts script values
 * to Java, turning arrays and plain objects into JsonArray and JsonObject recursively.
 * classToJSObject exposes a ScriptObject subclass whose instances are built and called through
 * reflection, and jsonToNative re-parses JSON into a native script value.
 */
package garveto.core.services.job.script;

import garveto.core.util.NetworkUtil;

import io.jsync.json.JsonArray;
import io.jsync.json.JsonElement;
import io.jsync.json.JsonObject;
import io.jsync.utils.URIUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.internal.objects.NativeJSON;
import org.openjdk.nashorn.internal.runtime.ConsString;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

public class ScriptUtils {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ScriptUtils() {
    }

    /**
     * Matches the whole name: one of the two prefixes, then at least one hex digit with an
     * optional 0x. For example, "job-execution-thread-1a2b" matches, while a bare
     * "job-execution-thread-" does not.
     */
    public static boolean isExecutionThread() {
        return Thread.currentThread().getName().matches("(job\\-execution-thread\\-|job\\-script\\-execution-thread\\-)(?:0[xX])?[0-9a-fA-F]+");
    }

    /**
     * Covers threads that run setInterval, setTimeout and async work, such as
     * "job-script-setTimeout-00ff". It is checked separately from isExecutionThread because these
     * threads use different prefixes.
     */
    public static boolean isAsyncExecutionThread() {
        return Thread.currentThread().getName().matches("job\\-script\\-(setInterval|setTimeout|async\\-execution)\\-(?:0[xX])?[0-9a-fA-F]+");
    }

    public static ScriptContext getCurrentContext() {
        String threadName = Thread.currentThread().getName();
        if ((isExecutionThread() || isAsyncExecutionThread())) {
            // The prefixes contain no run of four hex characters, so the first match is the
            // numeric suffix, capped at ten digits after an optional 0x. For example,
            // "job-script-setInterval-0x1a2b" yields "0x1a2b". A suffix shorter than four digits
            // finds nothing, and the method returns null.
            Pattern p = Pattern.compile("((?:0[xX])?[0-9a-fA-F]{4,10})");
            Matcher m = p.matcher(threadName);
            if (m.find()) {
                String jobToken = m.group(0).trim();
                // An unknown token, like a thread that is not a job thread, leads to the null
                // result below.
                if (ScriptContextFactory.contextsPerThread.containsKey(jobToken)) {
                    return ScriptContextFactory.contextsPerThread.get(jobToken);
                }
            }
        }
        return null;
    }

    /**
     * A path with no leading "/", "./" or "../" is treated as relative and gets "./" prepended. It
     * is then resolved against the last load path, and "/" is used when none is stored.
     */
    public static String normalizePath(String path) {
        String newPath = path.trim();
        if (!newPath.startsWith("/") && !newPath.startsWith("./") && !newPath.startsWith("../")) {
            newPath = "./" + newPath;
        }
        // we replace the current working directory by what is expected if needed
        String currentWorkingPath = (String) ScriptUtils.getCurrentContext().getNashornContext().getAttribute("__lastLoadPath__", 100);
        if (currentWorkingPath == null) {
            currentWorkingPath = "/";
        }
        // Concatenation assumes the stored path ends with "/". For example, with "/lib/",
        // "../x.js" becomes "/lib/../x.js", and dot-segment removal turns that into "/x.js". The
        // result starts with "/", so the "./" step below then leaves it alone.
        if (newPath.startsWith("../")) {
            newPath = URIUtils.removeDotSegments(currentWorkingPath + newPath);
        }
        // Replaces only the leading "./". For example, with "/lib/", "util.js" becomes "./util.js"
        // and then "/lib/util.js".
        if (newPath.startsWith("./")) {
            newPath = newPath.replaceFirst("\\./", currentWorkingPath);
        }
        return newPath;
    }

    /**
     * Local or loopback hosts are rejected unless the context's user is an admin or the cluster
     * config is in debug mode. Any other host passes without a check.
     */
    public static void checkHost(String hostname) {
        ScriptContext ctx = ScriptUtils.getCurrentContext();
        if (NetworkUtil.isLocalOrLoopback(hostname) && !ctx.getUser().admin && !ctx.getCluster().config().isDebug()) {
            throw new RuntimeException("Local addresses or loopback address are not supported script objects");
        }
    }

    /**
     * Converts with tostr false, so a function argument stays callable instead of becoming its
     * source text. An index at or past args.length yields null.
     */
    public static Object getArg(int index, Object... args) {
        if ((args.length - 1) >= index) {
            Object arg = args[index];
            return toJava(arg, false);
        }
        return null;
    }

    /**
     * With tostr true, a function becomes its string form, and an unrecognised Java object becomes
     * its toString().
     */
    public static Object toJava(Object o) {
        return toJava(o, true);
    }

    /**
     * Strings, numbers, booleans and byte arrays pass through unchanged. Script arrays become
     * JsonArray and other script objects become JsonObject. Functions depend on tostr, and null
     * stays null.
     */
    public static Object toJava(Object o, boolean tostr) {
        Object result;
        if (o != null) {
            if (o instanceof String) {
                result = o;
            } else if (o instanceof ConsString) {
                result = o.toString();
            } else if (o instanceof Number) {
                result = o;
            } else if (o instanceof Boolean) {
                result = o;
            } else if (o instanceof byte[]) {
                result = o;
            } else {
                // wrap turns an internal ScriptObject into a ScriptObjectMirror and returns
                // anything else unchanged. Only mirrors get the array, function and object
                // handling below.
                Object wrapped = wrap(o);
                if (wrapped instanceof ScriptObjectMirror) {
                    ScriptObjectMirror mirror = (ScriptObjectMirror) wrapped;
                    if (mirror.isArray()) {
                        result = arrayToJava(mirror);
                    } else if (mirror.isFunction()) {
                        if (tostr) {
                            result = mirror.toString();
                        } else {
                            // Without tostr, a function that is already a JSObject is returned as
                            // given. Otherwise the mirror is returned, so the result can still be
                            // called.
                            if (o instanceof JSObject) {
                                result = o;
                            } else {
                                result = mirror;
                            }
                        }
                    } else {
                        result = objectToJava(mirror);
                    }
                } else {
                    result = tostr ? o.toString() : o;
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Walks the mirror's keys, which for an array are its index strings, and converts each element
     * with toJava using tostr true. Nested arrays and objects therefore recurse, and nested
     * functions become strings. A null or non-array argument gives null.
     */
    private static JsonArray arrayToJava(ScriptObjectMirror array) {
        if (array != null && array.isArray()) {
            JsonArray jsonArray = new JsonArray();
            for (String key : array.keySet()) {
                if (array.containsKey(key)) {
                    Object member = array.get(key);
                    jsonArray.add((toJava(member)));
                }
            }
            return jsonArray;
        }
        return null;
    }

    /**
     * Builds a JsonObject key by key through the same recursive toJava. Null, arrays and functions
     * are refused with null, so toJava routes them elsewhere.
     */
    private static JsonObject objectToJava(ScriptObjectMirror object) {
        if (object != null && !object.isArray() && !object.isFunction()) {
            JsonObject jsonObject = new JsonObject();
            for (String key : object.keySet()) {
                if (object.containsKey(key)) {
                    jsonObject.putValue(key, toJava(object.get(key)));
                }
            }
            return jsonObject;
        }
        return null;
    }

    /**
     * Pairs args with parameters in order. Arguments beyond the last parameter are dropped. At a
     * varargs parameter, the arguments from there on are packed into one Object[], and the loop
     * stops.
     */
    private static Object[] getConvertedParameters(Class cl, Parameter[] parameters, Object... args) {
        List<Object> newArgs = new ArrayList<>();
        Iterator<Parameter> paramIterator = Arrays.asList(parameters).iterator();
        for (Object arg : args) {
            if (paramIterator.hasNext()) {
                Parameter parameter = paramIterator.next();
                if (parameter.isVarArgs()) {
                    List<Object> newVarArgs = new ArrayList<>();
                    // newArgs.size() equals the index of the current argument, because each
                    // earlier pass added exactly one entry. For example, with parameters (String,
                    // Object...) and args ("a", 1, 2), the result is ["a", [1, 2]]. With fewer
                    // args than parameters, the result is simply shorter.
                    for (Object newArg : Arrays.asList(args).subList(newArgs.size(), args.length)) {
                        newVarArgs.add(toJava(newArg, false));
                    }
                    newArgs.add(newVarArgs.toArray());
                    break;
                }
                // tostr is false, so functions passed to Java methods keep their callable form.
                newArgs.add(toJava(arg, false));
            }
        }
        return newArgs.toArray();
    }

    /**
     * Starts from the first public constructor. While the current pick needs more parameters than
     * there are arguments, it moves to the next constructor that needs no more than
     * argumentLength. For example, with (a, b, c) and then (a), one argument selects (a). If none
     * fits, the first stays selected. A class with no public constructors gives null.
     */
    private static Constructor getConstructorForArgs(Class cl, int argumentLength) {
        Iterator<Constructor> iterator = Arrays.asList(cl.getConstructors()).iterator();
        if (iterator.hasNext()) {
            Constructor constructor = iterator.next();
            while (iterator.hasNext() && argumentLength < constructor.getParameterCount()) {
                Constructor newOne = iterator.next();
                if (argumentLength >= newOne.getParameterCount()) {
                    constructor = newOne;
                }
            }
            return constructor;
        }
        return null;
    }

    /**
     * Only classes whose direct superclass is ScriptObject are exposed. Any other class gives
     * null. The returned object has a single member, "create", which calls newObject.
     */
    public static JSObject classToJSObject(Class cl) {
        if (cl != null && (cl.getSuperclass() == garveto.core.services.job.script.ScriptObject.class || cl.getSuperclass().isInstance(garveto.core.services.job.script.ScriptObject.class))) {
            // The context is captured once here. Later calls to create log through this context,
            // not through the calling thread's context.
            ScriptContext ctx = ScriptUtils.getCurrentContext();
            ctx.debugPrint("Found the class " + cl.getCanonicalName());
            ctx.debugPrint("Returning an AbstractJSObject for the class " + cl.getCanonicalName());
            return new AbstractJSObject() {

                // Filled lazily by checkEmpty on first access, and "create" is its only entry.
                private Map<String, Object> publicFields = new HashMap<>();
                // Inside the nested function, "this" is the inner object, so self is kept to reach
                // the outer object's newObject.
                AbstractJSObject self = this;

                private void checkEmpty() {
                    if (publicFields.isEmpty()) {
                        publicFields.put("create", new AbstractJSObject() {
                            @Override
                            public Object call(Object thiz, Object... args) {
                                return self.newObject(args);
                            }

                            @Override
                            public boolean isFunction() {
                                return true;
                            }
                        });
                    }
                }

                private Map<String, Object> getFields() {
                    checkEmpty();
                    return publicFields;
                }

                @Override
                public Set<String> keySet() {
                    return getFields().keySet();
                }

                @Override
                public Collection<Object> values() {
                    return getFields().values();
                }

                @Override
                public boolean hasMember(String name) {
                    return getFields().containsKey(name);
                }

                @Override
                public Object getMember(String name) {
                    return getFields().get(name);
                }

                @Override
                public Object getDefaultValue(Class<?> hint) {
                    // A String hint and any other non-Number hint both give the class label from
                    // toString. A Number hint gives 0.
                    if (hint == String.class) {
                        return toString();
                    }
                    if (hint == Number.class) {
                        return 0;
                    }
                    return toString();
                }

                @Override
                public String toString() {
                    // Keeps only the part after the last dot. A name ending in "Object" is
                    // rewritten, so "FooObject" becomes "[object FooClass]", and any other simple
                    // name is returned as is.
                    String currentName = cl.getName();
                    if (currentName.contains(".")) {
                        String[] splitted = currentName.split("\\.");
                        currentName = splitted[splitted.length - 1];
                    }
                    if (currentName.endsWith("Object")) {
                        currentName = currentName.substring(0, currentName.length() - ("Object").length());
                        currentName = "[object " + currentName + "Class]";
                    }
                    return currentName;
                }

                @Override
                public Object newObject(Object... args) {
                    try {
                        ctx.debugPrint("Creating new instance for " + cl.getCanonicalName());
                        Object instance;

                        // With no public constructors, nothing is built and the method falls
                        // through to return null.
                        if (cl.getConstructors().length > 0) {
                            ctx.debugPrint("Found constructors for " + cl.getCanonicalName());
                            Constructor constructor = getConstructorForArgs(cl, args.length);
                            if (constructor != null) {
                                // A varargs constructor gets its trailing arguments packed into one
                                // array. A no-arg constructor drops every supplied argument.
                                if (constructor.getParameterCount() > 0) {
                                    args = getConvertedParameters(cl, constructor.getParameters(), args);
                                } else if (constructor.getParameterCount() == 0) {
                                    args = new Object[0];
                                }
                                ctx.debugPrint("Using constructor : " + constructor);
                                ctx.debugPrint("The object " + cl.getName() + " constructor has " + constructor.getParameterCount() + " parameter(s)");
                                // An empty argument list calls the no-arg form of newInstance.
                                if (args.length > 0) {
                                    instance = constructor.newInstance(args);
                                } else {
                                    instance = constructor.newInstance();
                                }
                                ctx.debugPrint("Created instance " + instance);
                                // Holds one entry per public method name, so among overloads the
                                // last one returned by getMethods wins. Public fields are added
                                // after methods and overwrite any method with the same name. Field
                                // values are read once here and do not follow later changes on the
                                // instance.
                                Map<String, Object> objectFields = new HashMap<>();
                                for (Method method : cl.getMethods()) {
                                    JSObject newMethod = new AbstractJSObject() {
                                        @Override
                                        public Object call(Object thiz, Object... args) {
                                            try {
                                                // Each call converts the script arguments against
                                                // this method's own parameters. An exception thrown
                                                // by the method is rethrown carrying only its
                                                // message.
                                                return method.invoke(instance, getConvertedParameters(cl, method.getParameters(), args));
                                            } catch (IllegalAccessException e) {
                                                throw new RuntimeException("There was an issue while trying to call the method " + method.getName() + " on the object " + instance.toString());
                                            } catch (InvocationTargetException e) {
                                                throw new RuntimeException("There was an issue while trying to call the method " + method.getName() + ": " + e.getTargetException().getMessage());
                                            }
                                        }

                                        @Override
                                        public boolean isFunction() {
                                            return true;
                                        }

                                    };
                                    objectFields.put(method.getName(), newMethod);
                                }
                                for (Field field : cl.getFields()) {
                                    objectFields.put(field.getName(), field.get(instance));
                                }

                                // The returned object is backed by objectFields alone, so
                                // setMember and removeMember change that map and never the Java
                                // instance's fields.
                                return new AbstractJSObject() {
                                    @Override
                                    public Set<String> keySet() {
                                        return objectFields.keySet();
                                    }

                                    @Override
                                    public String getClassName() {
                                        // The script-visible class name is the instance's
                                        // toString(), the same text as toString below.
                                        return instance.toString();
                                    }

                                    @Override
                                    public Collection<Object> values() {
                                        return objectFields.values();
                                    }

                                    @Override
                                    public void setMember(String name, Object value) {
                                        objectFields.put(name, value);
                                    }

                                    @Override
                                    public void removeMember(String name) {
                                        objectFields.remove(name);
                                    }

                                    @Override
                                    public boolean hasMember(String name) {
                                        return objectFields.containsKey(name);
                                    }

                                    @Override
                                    public Object getMember(String name) {
                                        return objectFields.get(name);
                                    }

                                    @Override
                                    public Object getDefaultValue(Class<?> hint) {
                                        if (hint == String.class) {
                                            return toString();
                                        }
                                        if (hint == Number.class) {
                                            return 0;
                                        }
                                        return toString();
                                    }

                                    @Override
                                    public String toString() {
                                        return instance.toString();
                                    }
                                };
                            } else {
                                throw new RuntimeException();
                            }
                        }
                    } catch (IllegalAccessException | InstantiationException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getTargetException());
                    }
                    return null;
                }
            };
        }
        return null;
    }

    public static Object unwrap(Object object) {
        // Delegates to Nashorn's API, which turns mirrors back into the objects they wrap.
        return org.openjdk.nashorn.api.scripting.ScriptUtils.unwrap(object);
    }

    public static Object wrap(Object object) {
        // ScriptObject here is Nashorn's runtime class, not this package's ScriptObject. Values
        // that are already mirrors, and plain Java values, are returned unchanged.
        if (object instanceof ScriptObject) {
            return org.openjdk.nashorn.api.scripting.ScriptUtils.wrap((ScriptObject) object);
        }
        return object;
    }

    /**
     * Encodes the element to JSON text and parses it with NativeJSON into a native script value.
     * Any element that is not an array is read as an object. Any failure, including a null
     * argument, is printed and gives null.
     */
    public static Object jsonToNative(JsonElement json) {
        try {
            String encoded;
            if (json.isArray()) {
                encoded = json.asArray().encode();
            } else {
                encoded = json.asObject().encode();
            }
            return NativeJSON.parse(null, encoded, null);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }
}
