/*
 * Stand-in for Chaquopy's PyObject (see Python.java). A PyObject is a module, a function's
 * result, or a Java object handed to Python with fromJava. callAttr starts python3 with a small
 * bridge program: the request and the answer travel as JSON lines on the process's standard
 * input and output. A Java object passed as an argument reaches Python as a proxy; calling a
 * method on it (for a java.lang.reflect.Method: invoke(None, args...), as in Chaquopy) asks this
 * side to make the call and hands the result back. A Python exception becomes a RuntimeException
 * with the exception's type and message.
 */
package com.chaquo.python;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PyObject {
    private static final String BRIDGE = String.join("\n",
            "import sys, json, importlib",
            "out = sys.stdout",
            "sys.stdout = sys.stderr",
            "def send(obj):",
            "    out.write(json.dumps(obj) + '\\n')",
            "    out.flush()",
            "class JavaObject:",
            "    def __init__(self, index):",
            "        self.index = index",
            "    def __getattr__(self, name):",
            "        def call(*args):",
            "            send({'call': self.index, 'method': name, 'args': list(args)})",
            "            reply = json.loads(sys.stdin.readline())",
            "            if 'error' in reply:",
            "                raise RuntimeError(reply['error'])",
            "            return reply['result']",
            "        return call",
            "def decode(arg):",
            "    return JavaObject(arg['java']) if isinstance(arg, dict) and 'java' in arg else arg",
            "request = json.loads(sys.stdin.readline())",
            "try:",
            "    module = importlib.import_module(request['module'])",
            "    result = getattr(module, request['function'])(*[decode(a) for a in request['args']])",
            "    try:",
            "        value = json.loads(json.dumps(result))",
            "    except (TypeError, ValueError):",
            "        value = None",
            "    send({'result': value, 'str': str(result)})",
            "except BaseException as e:",
            "    send({'error': type(e).__name__ + ': ' + str(e)})");

    private final String module;
    private final Object javaObject;
    private final String text;

    private PyObject(String module, Object javaObject, String text) {
        this.module = module;
        this.javaObject = javaObject;
        this.text = text;
    }

    static PyObject module(String name) {
        return new PyObject(name, null, "<module '" + name + "'>");
    }

    public static PyObject fromJava(Object object) {
        return new PyObject(null, object, String.valueOf(object));
    }

    @Override
    public String toString() {
        return text;
    }

    /** Calls the module's function with the arguments and returns its result. */
    public PyObject callAttr(String name, Object... args) {
        // Only a module's functions can be called in this stub. Chaquopy's callAttr also calls
        // methods on any PyObject, including one made by fromJava or returned by an earlier call.
        if (module == null)
            throw new UnsupportedOperationException("callAttr on a Java object");
        List<Object> javaObjects = new ArrayList<>();
        Process process = null;
        try {
            JSONArray jsonArgs = new JSONArray();
            for (Object arg : args) {
                if (arg instanceof PyObject && ((PyObject) arg).javaObject != null)
                    arg = ((PyObject) arg).javaObject;
                if (arg instanceof String || arg instanceof Number || arg instanceof Boolean || arg == null)
                    jsonArgs.put(arg == null ? JSONObject.NULL : arg);
                else {
                    javaObjects.add(arg);
                    jsonArgs.put(new JSONObject().put("java", javaObjects.size() - 1));
                }
            }
            // Each call starts a new python3 process and imports the module again, so module state
            // is lost between calls. Chaquopy, by contrast, keeps one interpreter running inside
            // the app's process.
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("python.executable", "python3"), "-u", "-c", BRIDGE);
            pb.environment().put("PYTHONPATH", new File(System.getProperty("python.path", "src/main/python")).getAbsolutePath());
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            process = pb.start();
            Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            send(in, new JSONObject().put("module", module).put("function", name).put("args", jsonArgs));
            for (String line; (line = out.readLine()) != null; ) {
                JSONObject message = new JSONObject(line);
                if (message.has("call"))
                    send(in, callJava(javaObjects.get(message.getInt("call")), message.getString("method"), message.getJSONArray("args")));
                else if (message.has("error"))
                    throw new RuntimeException(message.getString("error"));
                else
                    return new PyObject(null, message.opt("result"), message.getString("str"));
            }
            throw new RuntimeException("python3 ended without an answer");
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        } finally {
            if (process != null)
                process.destroy();
        }
    }

    private static void send(Writer in, JSONObject message) throws IOException {
        in.write(message + "\n");
        in.flush();
    }

    /** Python's side of a Java object: a Method's invoke(target, args...), the one call the app's Python makes. */
    private static JSONObject callJava(Object object, String method, JSONArray args) throws JSONException {
        try {
            if (!(object instanceof Method) || !method.equals("invoke"))
                throw new UnsupportedOperationException(method + " on " + object);
            Method m = (Method) object;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                values[i] = convert(args.get(i + 1), types[i]);
            Object result = m.invoke(args.isNull(0) ? null : args.get(0), values);
            return new JSONObject().put("result", result == null ? JSONObject.NULL : result);
        } catch (Exception e) {
            return new JSONObject().put("error", e.toString());
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number))
            return value == JSONObject.NULL ? null : value;
        Number n = (Number) value;
        if (type == long.class || type == Long.class)
            return n.longValue();
        if (type == int.class || type == Integer.class)
            return n.intValue();
        if (type == double.class || type == Double.class)
            return n.doubleValue();
        if (type == float.class || type == Float.class)
            return n.floatValue();
        return n;
    }
}
