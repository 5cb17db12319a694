package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * References held on a resource: empty marker files REFERENCE_DATA/type/id/holder.
 */
public class ReferenceCounter
{
    /** Removes the reference of holder, and the folder type/id once it is empty. */
    public static void removeReference(String type, String id, String holder)
    {
        File dir = new File(IMEnvBase.getEnv("REFERENCE_DATA") + "/" + type + "/" + id);
        File marker = new File(dir, holder);
        if (!marker.delete())
            Helper.DEBUG("ReferenceCounter", "no reference " + marker);
        String[] left = dir.list();
        if (left != null && left.length == 0 && !dir.delete())
            Helper.ERRORLOG("ReferenceCounter", "cannot delete " + dir);
    }
}
