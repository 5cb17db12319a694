package mellevex.http;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Base64;

/**
 * Calls a static method on another device of the tree (Java serialization over
 * /dotcom/rmi.jsp), in place of RMI.
 */
public class RMISubstitute {
    /** The context a remotely callable method gets as its first parameter. */
    public static class RMIContext implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Calls the static method of cls on the device: directly when it is this device, else
     * through the device's /dotcom/rmi.jsp. Any failure, here or there, becomes an IMException.
     */
    public static Object invokeThere(RMIContext ctx, String device, Class cls, String method, Object[] args)
        throws IMException {
        if (device.equals(DotcomConfig.selfId())) {
            try {
                return invokeHere(cls, method, args);
            } catch (IMException e) {
                throw e;
            } catch (Exception e) {
                throw new IMException(cls.getName() + "." + method + " FAILED: " + e);
            }
        }

        String answer;
        try {
            MultipartRequest req = new MultipartRequest();
            req.addParam("cCall", encode(new Object[]{cls.getName(), method, args}), 0);
            answer = Dotcom.getMultipartHttpPage(device, "/dotcom/rmi.jsp", req, null, null);
        } catch (IOException e) {
            throw new IMException("Call of " + cls.getName() + "." + method + " on " + device + " FAILED: " + e);
        }
        if (answer == null)
            throw new IMException("Call of " + cls.getName() + "." + method + " on " + device + " FAILED: no answer");

        Object result;
        try {
            result = decode(answer.trim());
        } catch (Exception e) {
            throw new IMException("Answer of " + cls.getName() + "." + method + " on " + device + " unreadable: " + e);
        }
        if (result instanceof IMException)
            throw (IMException) result;
        if (result instanceof Throwable)
            throw new IMException("Call of " + cls.getName() + "." + method + " on " + device + " FAILED: " + result);
        return result;
    }

    /**
     * Calls the public static method of cls of that name whose first parameter is an
     * RMIContext and whose other parameters take args, with a new context. The method's own
     * exception is thrown as it is.
     */
    public static Object invokeHere(Class cls, String method, Object[] args) throws Exception {
        int argc = args == null ? 0 : args.length;
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            Class[] types = m.getParameterTypes();
            if (!m.getName().equals(method) || !Modifier.isStatic(m.getModifiers())
                || types.length != argc + 1 || types[0] != RMIContext.class)
                continue;

            Object[] callArgs = new Object[argc + 1];
            callArgs[0] = new RMIContext();
            for (int j = 0; j < argc; j++)
                callArgs[j + 1] = args[j];
            try {
                return m.invoke(null, callArgs);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof Exception)
                    throw (Exception) t;
                throw (Error) t;
            }
        }
        throw new IMException("No method " + cls.getName() + "." + method + "(RMIContext, " + argc + " more)");
    }

    /**
     * The receiving half of invokeThere: decodes the call (the part cCall), invokes it and
     * returns the encoded result or the encoded Throwable.
     */
    public static String invokeHere(String call) {
        Object result;
        try {
            Object[] c = (Object[]) decode(call.trim());
            Class cls = Class.forName((String) c[0]);
            result = invokeHere(cls, (String) c[1], (Object[]) c[2]);
        } catch (Throwable t) {
            Helper.ERRORLOG("RMISubstitute", "Call FAILED: " + Helper.throwable2String(t));
            result = t;
        }
        try {
            return encode(result);
        } catch (IOException e) {
            try {
                return encode(new IMException("Result not serializable: " + result + " (" + e + ")"));
            } catch (IOException e2) {
                return "";
            }
        }
    }

    static String encode(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static Object decode(String s) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
