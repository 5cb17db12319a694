package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * A job that travels through the device tree until it reaches the devices where it is done.
 */
public abstract class DotcomTraversal {
    /** Tells whether the job is done on this device. */
    protected abstract boolean amILeaf();

    /** Does the job on this device and gives its answer. */
    protected abstract String doJob(IMSession is, boolean finished, boolean pullPhase);

    /** The devices the job is sent on to, or null when there is none. */
    protected abstract String[] getChildren();

    /** Reads the job's parameters from the incoming request. */
    public abstract void readParams(IMSession is) throws IOException;

    /** Adds the job's parameters to the outgoing request; the base adds the class name. */
    protected void addParams(IMSession is) {
        is.getMpRequestForIssue().addOrReplaceParam("cTraversal", getClass().getName(), 0);
    }

    /**
     * Does the job here when this device is a leaf, else sends it on to each child and
     * returns their answers joined (null when no child answered).
     */
    public String traverse(IMSession is) {
        if (amILeaf())
            return doJob(is, true, false);

        String[] children = getChildren();
        if (children == null)
            return null;

        StringBuffer sb = null;
        for (int i = 0; i < children.length; i++) {
            addParams(is);
            String res = Dotcom.getMultipartHttpPage(children[i], "/dotcom/traversal.jsp",
                                                     is.getMpRequestForIssue(), null, null);
            if (res == null)
                continue;
            if (sb == null)
                sb = new StringBuffer();
            sb.append(res);
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * The receiving side: creates the traversal named by the parameter cTraversal, reads its
     * parameters and traverses it from this device.
     */
    public static String receive(IMSession is) throws IOException, IMException, ReflectiveOperationException {
        String name = is.getMpRequest().getParameter("cTraversal");
        if (name == null)
            throw new IMException("Parameter cTraversal is missing");
        Class cls = Class.forName(name, false, DotcomTraversal.class.getClassLoader());
        if (!DotcomTraversal.class.isAssignableFrom(cls))
            throw new IMException(name + " is not a traversal");

        Constructor ctor = cls.getDeclaredConstructor();
        ctor.setAccessible(true);
        DotcomTraversal traversal = (DotcomTraversal) ctor.newInstance();
        traversal.readParams(is);
        return traversal.traverse(is);
    }
}
