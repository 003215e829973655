package garveto.core.services.job.script;

import garveto.core.data.Job;
import garveto.core.data.Meta;
import garveto.core.data.UserData;

import io.jsync.Handler;
import io.jsync.app.core.Cluster;
import io.jsync.eventbus.Message;
import io.jsync.json.JsonElement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.internal.objects.NativeJava;

/**
 * Represents a script object that can be accessed and extended and
 * created by a user within a cluster context.
 */
public abstract class ScriptObject {
  
  /**
   * Constructs a new {@link JSObject} of this class with the provided arguments.
   *
   * @param clazz The class, extending {@link ScriptObject}
   * @param args  The arguments passed to the constructor
   * @return The {@link JSObject} version of the object relating to this {@link ScriptObject}
   */
  public static JSObject constructJSObject(Class clazz, Object... args) {
    // Only ScriptObject subclasses are accepted; anything else, or a create result that is not a
    // JSObject, ends in the exception below.
    if (ScriptObject.class.isAssignableFrom(clazz)) {
      JSObject constructor = toJSObject(clazz);
      if (constructor.hasMember("create") && constructor.getMember("create") instanceof JSObject) {
        JSObject createFunc = ((JSObject) constructor.getMember("create"));
        Object newObj = createFunc.call(null, args);
        if (newObj instanceof JSObject) {
          return (JSObject) newObj;
        }
      }
    }
    throw new RuntimeException("Failed to create a new object from the class " + clazz.getCanonicalName());
  }
  
  private static ConcurrentHashMap<ScriptObject, JSObject> cachedConvertedObjects = new ConcurrentHashMap<>();
  
  /**
   * Transforms a {@link ScriptObject} class into a JavaScript {@link JSObject}. The returned
   * object has a "create" function that builds new instances, each exposed as a {@link JSObject}
   * with the public methods and fields of the instance.
   *
   * @param cl The class to convert to a {@link JSObject}
   * @return A JS Object with a method to create new objects of this type, or null if the class
   * 		is not a {@link ScriptObject}.
   */
  public static JSObject toJSObject(final Class cl) {
    if (cl != null && ScriptObject.class.isAssignableFrom(cl)) {
      return new AbstractJSObject() {
        private Map<String, Object> publicFields = new ConcurrentHashMap<>();
        
        // Fills "create" lazily on first access, so every member lookup sees it.
        private void checkEmpty() {
          AbstractJSObject self = this;
          if (publicFields.isEmpty()) {
            // Initialize publicFields
            publicFields.put("create", new AbstractJSObject() {
              @Override
              public Object call(Object thiz, Object... args) {
                // create(...) behaves the same as constructing with new.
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
          if (hint == null || String.class.isAssignableFrom(hint)) {
            return toString();
          } else if (Number.class.isAssignableFrom(hint)) {
            return 0;
          }
          return toString();
        }
        
        @Override
        public String toString() {
          // For a.b.HttpObject this yields "[class Http]"; a name not ending in "Object" is
          // returned bare.
          String currentName = cl.getName();
          if (currentName.contains(".")) {
            String[] splitted = currentName.split("\\.");
            currentName = splitted[splitted.length - 1];
          }
          if (currentName.endsWith("Object")) {
            currentName = currentName.substring(0, currentName.length() - "Object".length());
            currentName = "[class " + currentName + "]";
          }
          return currentName;
        }
        
        @Override
        public Object newObject(Object... args) {
          try {
            // A class with no public constructor yields null from create.
            if (cl.getConstructors().length > 0) {
              Constructor constructor = ScriptObject.getConstructorForArgs(cl, args.length);
              if (constructor == null) {
                throw new RuntimeException();
              }
              // A varargs constructor gets its trailing arguments packed into one array.
              if (constructor.getParameterCount() > 0) {
                args = getConvertedParameters(cl, constructor.getParameters(), true, args);
              } else if (constructor.getParameterCount() == 0) {
                // A no-argument constructor ignores any arguments the script passed.
                args = new Object[0];
              }
              
              Object instance;
              if (args.length > 0) {
                instance = constructor.newInstance(args);
              } else {
                instance = constructor.newInstance();
              }
              
              Map<String, Object> objectFields = new HashMap<>(); // Fields for the object
  
              // getMethods() includes inherited public methods, those of Object among them.
              // Overloads share one name, so only the last one put stays reachable from script.
              for (Method method : cl.getMethods()) {
                JSObject newMethod = new AbstractJSObject() {
                  @Override
                  public Object call(Object thiz, Object... args) {
                    try {
                      // Each call of a deprecated method prints a notice to the script.
                      if (method.isAnnotationPresent(Deprecated.class)) {
                        ScriptContext ctx = ScriptUtil.getCurrentContext();
                        if (ctx != null) {
                          ctx.print("The method " + method.getName() + " is deprecated.");
                        }
                      }
                      // Extra arguments beyond the parameter count are dropped, and missing ones
                      // are passed as null.
                      Object returnData = method.invoke(instance, getConvertedParameters(cl, method.getParameters(), true, args));
                      // Translate the return data to values usable by the script engine
                      if (returnData == null) {
                        return returnData;
                      } else if (returnData instanceof Collection || returnData instanceof Object[]) {
                        // Java collections and arrays are handed back as script arrays.
                        return NativeJava.from(null, returnData);
                      } else if (returnData instanceof JsonElement) {
                        // JSON results are re-parsed into native script objects.
                        return ScriptUtil.jsonToNative((JsonElement) returnData);
                      }
                      return returnData;
                    } catch (IllegalAccessException e) {
                      throw new RuntimeException("Failed to call the method " + method.getName() + " on the object " + instance.toString());
                    } catch (InvocationTargetException e) {
                      throw new RuntimeException("Failed to call the method " + method.getName() + ": " + e.getTargetException().getMessage());
                    }
                  }
                  
                  @Override
                  public boolean isFunction() {
                    return true;
                  }
                };
                
                objectFields.put(method.getName(), newMethod);
              }
              
              // Public field values are copied once, at creation. Later Java-side changes are not
              // seen, and setMember changes only this map, never the Java field.
              for (Field field : cl.getFields()) {
                objectFields.put(field.getName(), field.get(instance));
              }
              
              JSObject jsObject = new AbstractJSObject() {
                
                @Override
                public Set<String> keySet() {
                  return objectFields.keySet();
                }
                
                @Override
                public String getClassName() {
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
                  } else if (hint == Number.class) {
                    return 0;
                  }
                  return toString();
                }
                
                @Override
                public String toString() {
                  return instance.toString();
                }
              };
              
              // Put this object into the cached objects list
              cachedConvertedObjects.put((ScriptObject) instance, jsObject);
              
              return jsObject;
            }
          } catch (IllegalAccessException | InstantiationException e) {
            throw new RuntimeException(e);
          } catch (InvocationTargetException e) {
            // Unwraps the constructor's own exception so the script sees its cause.
            throw new RuntimeException(e.getTargetException());
          }
          return null;
        }
      };
    }
    return null;
  }
  
  /**
   * Converts the JS arguments from the script engine into Java objects (if possible)
   * for the given parameters.
   *
   * @param cl         The class to get the constructor from
   * @param parameters The parameters of the method to convert
   * @param allowExtra If this is true, missing arguments are filled with null.
   * @param args       The JS-type arguments from the script engine
   * @return Converted arguments with the exception of JSObjects that are referenced.
   */
  private static Object[] getConvertedParameters(Class cl, Parameter[] parameters, boolean allowExtra, Object... args) {
    // Iterate through the parameters and convert the arguments to Java types
    List<Object> newArgs = new ArrayList<>();
    for (int i = 0; i < parameters.length; i++) {
      Parameter parameter = parameters[i];
      boolean isInner = false;
      // Only a first parameter whose type is exactly the enclosing class counts as the outer
      // instance.
      if (i == 0 && cl.getEnclosingClass() != null && cl.getEnclosingClass() == parameter.getType()) {
        isInner = true;
      }
      if (!parameter.isVarArgs()) {
        if ((args.length - 1) >= i) {
          if (isInner) {
            // This is an inner class
            if (args[i].getClass() != cl.getEnclosingClass()) {
              throw new IllegalArgumentException("Please include the enclosing class creator of this object as the first parameter.");
            }
          }
          // stringify is false so script functions stay callable objects instead of becoming
          // source text.
          newArgs.add(ScriptUtil.toJava(args[i], false));
        } else if (allowExtra) { // Fill missing arguments with null
          newArgs.add(null);
        }
      } else {
        // Get all of the args from this point forward as the varargs
        List<Object> newVarArgs = new ArrayList<>();
        for (int j = i; j < args.length; j++) {
          newVarArgs.add(ScriptUtil.toJava(args[j], false));
        }
        // Varargs become a single Object[] element. Varargs is always the last parameter, so the
        // loop ends here.
        newArgs.add(newVarArgs.toArray());
        break;
      }
    }
    return newArgs.toArray();
  }
  
  /**
   * Takes the first public constructor; if that needs more parameters than given, it takes the
   * first later one needing no more. For (a,b,c), (a), (a,b) and 2 arguments, this returns (a),
   * not (a,b). If none fits, the first is returned anyway and missing arguments become null. The
   * JDK does not specify the order of getConstructors().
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
   * Live object count per (job token, toString()) pair. Types with equal toString() share one
   * count.
   */
  private static ConcurrentHashMap<Map.Entry<String, String>, Integer> objectsPerJob = new ConcurrentHashMap<>();
  
  private ScriptContext ctx;
  private Cluster cluster;
  
  /**
   * Initializes the object with a subscription to the {@link Cluster} event
   * bus for a one-time cleanup routine of the object on job completion.
   */
  public ScriptObject() {
    // Every subclass runs initialization during construction, so creating one off a script thread
    // throws.
    initializeObject();
  }
  
  // Cleanup can only be called one time.
  private boolean cleanupCalled = false;
  
  // If the object has been initialized yet.
  private boolean initialized = false;
  
  /**
   * Used for telling if this object has already been initialized.
   * @return True if object is initialized already.
   */
  protected boolean objectInitialized() {
    return initialized;
  }
  
  /**
   * Binds this object to the current {@link ScriptContext}, registers the cleanup
   * on job completion and enforces the per-job quota for this object type.
   */
  protected void initializeObject() {
    if (initialized) {
      throw new RuntimeException("This object has already been initialized!");
    }
    
    this.ctx = ScriptUtil.getCurrentContext();
    if (this.ctx == null) {
      throw new NullPointerException("ScriptContext not found. Cannot initialize " + this.getClass().getCanonicalName());
    }
    this.cluster = this.ctx.getCluster();
    Job job = ctx.getJob();
    
    // toString() runs here, inside the ScriptObject constructor and so before any subclass field
    // initializers, so a subclass's toString() must not depend on its own instance fields.
    final Map.Entry<String, String> quotaKey = new AbstractMap.SimpleEntry<>(job.token(), this.toString());
    
    // Subscribe to the job finished event
    final ScriptObject self = this;
    cluster.eventBus().registerHandler("job.server." + job.token() + ".finished", new Handler<Message>() {
      @Override
      public void handle(Message event) {
        // Do cleanup
        cluster.logger().debug(
            "Cleaning up script object " + self.getClass().getCanonicalName() + " for the job " + job.token());
        
        try {
          // Each finished object gives back one unit of the job's count. The entry is removed when
          // it reaches zero.
          if (objectsPerJob.containsKey(quotaKey)) {
            int lastCount = objectsPerJob.get(quotaKey);
            lastCount--;
            if (lastCount > 0) {
              objectsPerJob.put(quotaKey, lastCount);
            } else {
              objectsPerJob.remove(quotaKey);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        
        // Drops the cached wrapper so the instance is no longer referenced from the static cache.
        if (cachedConvertedObjects.containsKey(self)) {
          cachedConvertedObjects.remove(self);
        }
        
        // An object refused by its quota was never built, so it has nothing to clean up.
        if (!cleanupCalled && initialized) {
          cleanup();
        }
        
        // The handler removes itself, so it runs once per object.
        cluster.eventBus().unregisterHandler("job.server." + job.token() + ".finished", this);
      }
    });
    
    int currentCount = 0;
    if (objectsPerJob.containsKey(quotaKey)) {
      currentCount = objectsPerJob.getOrDefault(quotaKey, 0);
    }
    
    // Check the quota of the number of objects per job
    String quotaId = "max_obj_" + this.toString();
    String jobType = "regular";
    if (job.lite) {
      quotaId = "max_lite_obj_" + this.toString();
      jobType = "lite";
    } else if (job.service) {
      quotaId = "max_service_obj_" + this.toString();
      jobType = "service";
    }
    
    // Fetch the limit for this object
    Meta maxObjects = UserData.getMeta(context().getUser(), quotaId);
    // When the user has no limit yet, the type's default is stored and read back. The default -1
    // stores nothing, so maxObjects stays null and no limit applies.
    if (maxObjects == null) {
      // Try to populate with the default values
      if (job.lite) {
        if (getLiteQuotaDefault() > -1) {
          UserData.setMeta(context().getUser(), quotaId, Integer.valueOf(getLiteQuotaDefault()));
        }
      } else {
        if (job.service) {
          if (getServiceQuotaDefault() > -1) {
            UserData.setMeta(context().getUser(), quotaId, Integer.valueOf(getServiceQuotaDefault()));
          }
        } else {
          if (getQuotaDefault() > -1) {
            UserData.setMeta(context().getUser(), quotaId, Integer.valueOf(getQuotaDefault()));
          }
        }
      }
      maxObjects = UserData.getMeta(context().getUser(), quotaId);
    }
    
    if (maxObjects != null) {
      Object maxObjectsValue = maxObjects.value;
      
      int value = -1;
      if (maxObjectsValue instanceof String) {
        // A non-numeric string here throws NumberFormatException and aborts construction.
        value = Integer.valueOf((String) maxObjectsValue);
      } else if (maxObjectsValue instanceof Number) {
        value = ((Number) maxObjectsValue).intValue();
      }
      
      // A stored limit of 0 disables this object type for the job type entirely.
      if (value == 0) {
        throw new RuntimeException("The object " + this.toString() + " is disabled for " + jobType + " jobs.");
      }
      
      // Counts up to this object are compared, so a limit of 3 allows exactly 3 objects per job.
      // Any negative value means unlimited.
      if (currentCount >= value && value > -1) {
        throw new RuntimeException("You have reached the maximum number of allowed " + this.toString() + " objects for a " + jobType + " job! " + value + " is the maximum allowed for " + jobType + " jobs.");
      }
    }
    
    currentCount++;
    
    objectsPerJob.put(quotaKey, currentCount);
    
    initialized = true;
  }
  
  /**
   * Returns null for instances not built through create, or after their job finished.
   */
  protected JSObject getConvertedObject() {
    if (cachedConvertedObjects.containsKey(this)) {
      return cachedConvertedObjects.get(this);
    }
    return null;
  }
  
  /**
   * By default, create no restriction on the number of allowed objects
   * of the implementation.
   *
   * @return The default number to use for the quota. -1 is infinite.
   */
  protected int getQuotaDefault() {
    return -1;
  }
  
  /**
   * By default, create no restriction on the number of allowed objects
   * of the implementation for a Lite Job.
   *
   * @return The default number to use for the Lite quota. -1 is infinite.
   */
  protected int getLiteQuotaDefault() {
    return -1;
  }
  
  /**
   * By default, create no restriction on the number of allowed objects
   * of the implementation for a Service Job.
   *
   * @return The default number to use for the Service quota. -1 is infinite.
   */
  protected int getServiceQuotaDefault() {
    return -1;
  }
  
  /**
   * Allows access to the current {@link ScriptContext}.
   *
   * @return The {@link ScriptContext} that owns this {@link ScriptObject}.
   */
  protected ScriptContext context() {
    return ctx;
  }
  
  /**
   * Cluster allows the {@link ScriptObject} to access the current running
   * {@link Cluster}
   * @return The {@link Cluster} of the owning {@link ScriptContext}.
   */
  protected Cluster cluster() {
    return cluster;
  }
  
  /**
   * Hook so that each extender is able to define a set of cleanup functions for
   * when the job is done.
   */
  protected abstract void cleanup();
  
  /**
   * Any implementing class must produce an override for the {@link ScriptObject#toString()} method.
   *
   * @return A representative string for the current class
   */
  @Override
  public abstract String toString();
  
}
