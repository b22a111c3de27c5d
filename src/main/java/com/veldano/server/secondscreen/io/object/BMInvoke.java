package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * Instruction to invoke a method on a target object, optionally producing an invoke that carries the return value.
 * 
 */
public class BMInvoke implements BMExternalisable, Serializable {

    /**
     * Logger
     */
    protected static Logger log = Red5LoggerFactory.getLogger(BMInvoke.class);

    /**
     * For serialization
     */
    private static final long serialVersionUID = 823427131L;

    /**
     * Id of this class in the protocol
     */
    private static final short CLASS_ID = (short) 0x0004;

    /**
     * Source of increasing invocation ids
     */
    private static AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Unique id of this invocation
     */
    private int invokeId;

    /**
     * Method name to invoke
     */
    private String methodName;

    /**
     * Name of the method that receives the return value
     */
    private String returnMethodName = BMArrayStrings.decrypt("");

    /**
     * Parameters to invoke the method with
     */
    private BMParameter[] params = new BMParameter[0];

    /**
     * Target object to invoke
     */
    private Object target;

    /**
     * Invoke carrying the return value, set after invocation when the method returned something
     */
    private BMInvoke returnableInvoke = null;

    /**
     * Default ctor
     */
    public BMInvoke() {
        this("");
    }

    /**
     * Major Ctor
     * 
     * @param methodName
     *            name of the method to invoke
     */
    public BMInvoke(String methodName) {
        this.invokeId = idCounter.getAndIncrement();
        this.methodName = methodName;
    }

    /**
     * Ctor to create invoke with the given parameters
     * 
     * @param methodName
     *            name of the method to invoke
     * @param params
     *            parameters to invoke the method with
     */
    public BMInvoke(String methodName, BMParameter[] params) {
        this.invokeId = idCounter.getAndIncrement();
        this.methodName = methodName;
        this.params = params;
    }

    /**
     * private ctor using an existing invocation id
     * 
     * @param methodName
     *            name of the method to invoke
     * @param params
     *            parameters to invoke the method with
     */
    private BMInvoke(int id, String methodName, BMParameter[] params) {
        this.invokeId = id;
        this.methodName = methodName;

        log.debug(BMArrayStrings.decrypt("") + this.params);
        this.params = params;
    }

    /**
     * Add parameters to invocation if needed
     * 
     * @param parameter
     *            parameter to append
     */
    public void addParameter(BMParameter parameter) {
        BMParameter[] params;
        if (this.params.length > 0) {
            params = new BMParameter[this.params.length + 1];
            System.arraycopy(this.params, 0, params, 0, this.params.length);
            params[params.length - 1] = parameter;
        } else {
            params = new BMParameter[1];
            params[0] = parameter;
        }
        this.params = params;
    }

    /**
     * invoke target to call
     * 
     * @param target
     *            object the method is invoked on
     */
    public void setTarget(Object target) {
        this.target = target;
    }

    /**
     * @return the methodName
     */
    public String getMethodName() {
        return methodName;
    }

    /**
     * @return the returnMethodName
     */
    public String getReturnMethodName() {
        return returnMethodName;
    }

    /**
     * Invoke target with the parameters specified
     */
    public void invoke() {
        Object result = null;
        if (methodName != null) {
            //for NPE not to occure
            if (this.params == null) {
                this.params = new BMParameter[0];
            }
            //prepare parameters
            log.debug(BMInvokeStrings.decodeString(""), methodName, this.params);
            Class<?>[] argTypes = new Class[0];
            Object[] args = new Object[0];
            if (this.params.length > 0) {
                argTypes = new Class[this.params.length];
                args = new Object[this.params.length];
                int parameterIndex = 0;
                for (BMParameter p : this.params) {
                    if (p == null) {
                        log.error(BMInvokeStrings.decodeString(""));
                        return;
                    }
                    args[parameterIndex] = p.getValue();
                    // a null value matches a parameter declared as Object
                    argTypes[parameterIndex++] = p.getValue() == null ? Object.class : p.getValue().getClass();
                }
            }

            try {
                Method m = target.getClass().getMethod(methodName, argTypes);
                if (m != null) {
                    Class<?> returnType = m.getReturnType();
                    result = m.invoke(target, args);
                    if (!BMInvokeStrings.decodeString("").equals(returnType.getName()) && result != null) {
                        log.debug(BMInvokeStrings.decodeString(""));
                        BMParameter param = new BMParameter(result);
                        this.returnableInvoke = new BMInvoke(this.invokeId, this.returnMethodName, new BMParameter[]{param});
                    }
                } else {
                    System.out.println(BMInvokeStrings.decodeString(""));
                }

            } catch (Exception exc) {
                log.warn(BMInvokeStrings.decodeString(""), exc);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
        invokeId = in.readInt();

        methodName = in.readUTF();

        returnMethodName = in.readUTF();
        if ("".equals(returnMethodName)) {
            returnMethodName = null;
        }

        //read parameters
        int paramNum = in.readInt();
        if (paramNum > 0) {
            params = new BMParameter[paramNum];
            Object param = null;
            for (int i = 0; i < paramNum; i++) {
                param = in.readObject();
                params[i] = (BMParameter) param;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(BMStream out) throws IOException {
        //write invoke id
        out.writeInt(invokeId);
        //write method name
        out.writeUTF(methodName);
        //write possible output type
        out.writeUTF((returnMethodName == null ? "" : returnMethodName));
        //write number of parameters
        if (this.params == null || this.params.length <= 0) {
            out.writeInt(0);
        } else {
            out.writeInt(this.params.length);
            for (BMParameter p : this.params) {
                out.writeObject(p);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public short getClassId() {
        return CLASS_ID;
    }

    @Override
    public String toString() {
        return BMInvokeStrings.decodeString("") + invokeId + BMInvokeStrings.decodeString("") + methodName + BMInvokeStrings.decodeString("") + returnMethodName + BMInvokeStrings.decodeString("") + target + BMInvokeStrings.decodeString("") + Arrays.toString(params) + BMInvokeStrings.decodeString("");
    }

    /**
     * @return the params
     */
    public BMParameter[] getParams() {
        return params;
    }

    /**
     * @param returnMethodName
     *            the returnMethodName to set
     */
    public void setReturnMethodName(String returnMethodName) {
        this.returnMethodName = returnMethodName;
    }

    public void setId(int id) {
        this.invokeId = id;
    }

    /**
     * After invocation, if need to return result, this will contain instance
     * 
     * @return the invoke carrying the return value, or null
     */
    public BMInvoke getReturnableInvoke() {
        return this.returnableInvoke;
    }

    /**
     * Sets the method name
     * 
     * @param name
     *            name of the method to invoke
     */
    public void setMethodName(String name) {
        this.methodName = name;
    }

}
