/*
 * Dispatches JSON-RPC style calls to public Java methods found by reflection. Classes or instances
 * are registered first. Their public methods, apart from those of Object and those marked
 * RPCHideMethod, are named "class call name.method call name" and stored under that name plus
 * their parameter count. invoke(String) parses a Request, finds the method by name and argument
 * count, converts each argument to the declared type and calls it, on the UI thread if the method
 * is marked. It then serializes a Response with the same id, carrying either the result or an
 * error string.
 */
package com.lanraria.rpc;

import android.util.Log;
import android.util.Pair;

import com.google.inject.Inject;
import com.lanraria.json.Deserializer;
import com.lanraria.json.Serializer;
import com.lanraria.ui.UIThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class RPC {
	/**
	 * Static cache of scanned methods per class, shared by every RPC instance and guarded by
	 * synchronizing on the map.
	 */
	private final static Map<Class<?>, List<MethodInfo>> classes = new HashMap<Class<?>, List<MethodInfo>>();
	
	/**
	 * The key is the call name plus the parameter count, so overloads are told apart only by
	 * arity.
	 */
	private Map<Pair<String, Integer>, CallableMethod> registeredMethods = new HashMap<Pair<String, Integer>, CallableMethod>();
    private final UIThread uiThread;

	@Inject
	public RPC(UIThread uiThread) {
        this.uiThread = uiThread;
    }
	
	private List<MethodInfo> createMethods(Class<?> clazz) {
		final Method[] methods = clazz.getMethods();
		final String classCallName = getCallName(clazz);

		final List<MethodInfo> definedMethods = new ArrayList<MethodInfo>(methods.length);
		for (final Method method : methods) {

            // getMethods includes inherited public methods; those of Object, such as toString, are
            // skipped.
            if (method.getDeclaringClass() == Object.class) {
                continue;
            }

            if (method.getAnnotation(RPCHideMethod.class) != null) {
                continue;
            }

            final Boolean invokeOnUiThread = method.getAnnotation(MethodRunOnUIThread.class) != null;
			// For example, a class annotated RPCInterface("app") with a method run gives
			// "app.run"; without annotations it is the fully qualified class name plus ".run".
			final String methodCallName = classCallName + "." + getCallName(method);
            final Class<?>[] parameterTypes = method.getParameterTypes();

            definedMethods.add(new MethodInfo(methodCallName, method, invokeOnUiThread, parameterTypes));
		}
		return definedMethods;
	}

	private List<MethodInfo> getMethods(final Class<?> clazz) {
		synchronized (classes) {
			// Scans a class once; later calls reuse the cached list.
			if (!classes.containsKey(clazz)) {
				classes.put(clazz, createMethods(clazz));
			}
			return classes.get(clazz);
		}
	}
	
	private void registerMethods(final Class<?> clazz, final Object instance) {
        List<MethodInfo> methods = getMethods(clazz);

        synchronized (registeredMethods) {
            for (final MethodInfo methodInfo : methods) {
                final Pair<String, Integer> pair =
                          new Pair<String, Integer>(methodInfo.callName, methodInfo.parameterTypes.length);

                // The first registration wins: a second instance of the same class, or a second
                // method with the same name and arity, does not replace the entry.
                if (!registeredMethods.containsKey(pair)) {
                    registeredMethods.put(pair, new CallableMethod(methodInfo, instance));
                }
            }
        }
    }
	
	public String createErrorResponse(String jsonString, Object error)
			  throws InvocationTargetException, NoSuchMethodException, InstantiationException, JSONException, IllegalAccessException {
        // Only the id is taken from the request, so that the error can be matched to it.
        Request request = Deserializer.Deserialize(Request.class, jsonString);

        Response response = new Response();
        response.id = request.id;
        response.error = error;
        response.result = null;
        return Serializer.Serialize(response);
    }
	
	protected String getCallName(final Class<?> clazz) {
        String name = clazz.getName();
        final RPCInterface rpcInterface = clazz.getAnnotation(RPCInterface.class);
        if (rpcInterface != null) {
            // The annotation value replaces the fully qualified class name.
            name = rpcInterface.value();
        }
        return name;
	}

	public String invoke(final String jsonString)
		      throws InvocationTargetException, NoSuchMethodException, InstantiationException, JSONException, IllegalAccessException {
		Request request = Deserializer.Deserialize(Request.class, jsonString);
		
		Response response = new Response();
        response.id = request.id;
        try {
            // Exceptions from lookup, conversion or the call itself become an error string instead
            // of propagating; only parsing and serialization failures reach the caller.
            response.result = invoke(request.method, request.params);
        } catch (final InvocationTargetException e) {
            Log.e("RPC", "invocation of method failed: " + request.method + ", with params: "+  request.params);
        	// For a failure inside the target method the cause's class is reported; a thrown
        	// IllegalStateException, for example, yields "ex: class
        	// java.lang.IllegalStateException".
        	response.error = "ex: " + e.getCause().getClass().toString();
        } catch (final Exception e) {
            Log.e("RPC", "invocation of method failed: " + request.method + ", with params: "+  request.params);
        	// An unknown name or a wrong argument count ends here as "ex: class
        	// java.lang.IllegalArgumentException".
        	response.error = "ex: " + e.getClass().toString();
        }
        return Serializer.Serialize(response);
	}

    public void registerCallableClass(final Class<?> clazz) {
        // A null instance means methods are invoked without a receiver, which reflection accepts
        // only for static methods.
        registerMethods(clazz, null);
    }
    
    public void registerCallableInstance(final Object instance) {
        registerMethods(instance.getClass(), instance);
    }

    public void unregisterCallableClass(final Class<?> clazz) {
        unregisterMethods(clazz, null);
    }

    public void unregisterCallableInstance(final Object instance) {
        unregisterMethods(instance.getClass(), instance);
    }

    protected void unregisterMethods(final Class<?> clazz, final Object instance) {
        final String className = getCallName(clazz);
        final List<Pair<String, Integer>> removePairs = new ArrayList<Pair<String, Integer>>();

        synchronized (registeredMethods) {
            for (final Pair<String, Integer> registeredKey : registeredMethods.keySet()) {
                // Matching is by prefix of the call name, across every registered key, regardless
                // of which instance registered it; the instance argument is not consulted.
                if (registeredKey.first.startsWith(className)) {
                    removePairs.add(registeredKey);
                }
            }

            for (final Pair<String, Integer> removePair : removePairs) {
                registeredMethods.remove(removePair);
            }
        }
    }

    protected String getCallName(final Method method) {
    	String name = method.getName();
        RPCMethod rpcMethod = method.getAnnotation(RPCMethod.class);
        if (rpcMethod != null) {
            name = rpcMethod.value();
        }
        return name;
    }

    public Object invoke(final String methodName, Object[] params) throws Exception {
        // Lookup uses the name and the number of params, for example ("app.run", 2).
        CallableMethod method = registeredMethods.get(new Pair<String, Integer>(methodName, params.length));

        if (method == null) {
            final String errorMessage =
            		  String.format("Could not find method %s with %s parameters.", methodName, params.length);
            Log.e("RPC", errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }

        for (int n = 0; n < params.length; n++) {
            // Arguments are converted in place from their parsed JSON form to the declared
            // parameter types, so the caller's array is modified.
            params[n] = Deserializer.Deserialize(method.methodInfo.parameterTypes[n], params[n]);
        }

		return method.invoke(params);
	}

	protected class MethodInfo {
		public String callName;
        public Method method;
        public boolean invokeOnUiThread;
        public Class<?>[] parameterTypes;

		public MethodInfo(final String callName, final Method method, final boolean invokeOnUiThread,
                final Class<?>[] parameterTypes) {
            this.callName = callName;
            this.method = method;
            this.invokeOnUiThread = invokeOnUiThread;
            this.parameterTypes = parameterTypes;
		}

		public Object invoke(final Object[] params, final Object instance) throws Exception {
            if (invokeOnUiThread) {
                // The reflective call is wrapped as a java.util.concurrent.Callable and handed to
                // uiThread, and whatever invokeMethod returns is passed back as the result.
                return uiThread.invokeMethod(new java.util.concurrent.Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        return method.invoke(instance, params);
                    }
                });
            } else {
                // Runs on the calling thread.
                return method.invoke(instance, params);
            }
		}
	}
	
	/**
	 * Binds a scanned method to the instance it is called on, or to null for class registrations.
	 */
	protected class CallableMethod {
    	public MethodInfo methodInfo;
        public Object instance;

		public CallableMethod(MethodInfo methodInfo, Object instance) {
            this.methodInfo = methodInfo;
            this.instance = instance;
		}

        public Object invoke(Object[] params) throws Exception {
            return methodInfo.invoke(params, instance);
        }
    }
}
