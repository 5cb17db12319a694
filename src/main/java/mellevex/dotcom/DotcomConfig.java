package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The tree of devices read from CONF/dotcom.cfg; this device's id is the setting DEVICE_ID.
 */
public class DotcomConfig {
    static final String CONFIG_FILE = "dotcom.cfg";

    /** One device of the tree. */
    public static class Device implements Serializable {
        private static final long serialVersionUID = 1L;

        String m_id;
        String m_url;
        String m_parent;
        boolean m_scheduler;
        boolean m_dbOnly;
        Vector<String> m_children = new Vector<String>();

        Device(String id, Properties props) {
            m_id = id;
            m_url = props.getProperty(id + ".url");
            m_parent = props.getProperty(id + ".parent");
            if (m_parent != null && m_parent.trim().length() == 0)
                m_parent = null;
            m_scheduler = "true".equalsIgnoreCase(props.getProperty(id + ".scheduler"));
            m_dbOnly = "true".equalsIgnoreCase(props.getProperty(id + ".dbonly"));
        }

        public String getId() {
            return m_id;
        }

        public String getUrl() {
            return m_url;
        }

        /** The parent's id, or null for the root. */
        public String getParent() {
            return m_parent;
        }

        public boolean hasScheduler() {
            return m_scheduler;
        }

        public boolean isDbOnly() {
            return m_dbOnly;
        }

        /** Tells whether the device id is a direct child of this device. */
        public boolean isChild(String id) {
            return m_children.contains(id);
        }
    }

    TreeMap<String, Device> m_devices = new TreeMap<String, Device>();

    DotcomConfig(Properties props) {
        Enumeration names = props.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            int dot = key.lastIndexOf('.');
            if (dot <= 0)
                continue;
            String id = key.substring(0, dot);
            if (!m_devices.containsKey(id))
                m_devices.put(id, new Device(id, props));
        }
        for (Device dev : m_devices.values()) {
            Device parent = dev.getParent() == null ? null : m_devices.get(dev.getParent());
            if (parent != null)
                parent.m_children.add(dev.getId());
        }
    }

    /** Reads the device tree from CONF/dotcom.cfg (a missing file gives an empty tree). */
    public static DotcomConfig getConfig() {
        Properties props = new Properties();
        String file = IMEnvBase.getEnv("CONF") + "/" + CONFIG_FILE;
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            Helper.ERRORLOG("DotcomConfig", "Cannot read " + file + ": " + e);
        }
        return new DotcomConfig(props);
    }

    /** This device's id (the setting DEVICE_ID). */
    public static String selfId() {
        return IMEnvBase.getEnv("DEVICE_ID");
    }

    /** This device, or null when it is not in the tree. */
    public static Device selfDevice() {
        return getConfig().getDevice(selfId());
    }

    /** This device's parent id, or null. */
    public static String selfParent() {
        Device self = selfDevice();
        return self == null ? null : self.getParent();
    }

    /** The device of that id, or null when unknown. */
    public Device getDevice(String id) {
        return id == null ? null : m_devices.get(id);
    }

    /**
     * The next hop from this device toward the device id: this device itself, the child
     * whose subtree holds id, else the parent.
     */
    public String getServerNameTowards(String id) throws IMException {
        String self = selfId();
        if (getDevice(id) == null)
            throw new IMException("Device " + id + " not found in hierarchy");
        if (id.equals(self))
            return self;

        // walk up from id; when this device is met, the previous step is the child to use
        String prev = null;
        String cur = id;
        int steps = 0;
        while (cur != null && steps <= m_devices.size()) {
            if (cur.equals(self))
                return prev;
            Device dev = getDevice(cur);
            if (dev == null)
                break;
            prev = cur;
            cur = dev.getParent();
            steps++;
        }

        Device selfDev = getDevice(self);
        if (selfDev == null || selfDev.getParent() == null)
            throw new IMException("No route from " + self + " toward " + id);
        return selfDev.getParent();
    }

    /** Tells whether a device above this one has the scheduler. */
    public boolean hasSchedulerAbove() {
        Device self = getDevice(selfId());
        String cur = self == null ? null : self.getParent();
        int steps = 0;
        while (cur != null && steps <= m_devices.size()) {
            Device dev = getDevice(cur);
            if (dev == null)
                return false;
            if (dev.hasScheduler())
                return true;
            cur = dev.getParent();
            steps++;
        }
        return false;
    }
}
