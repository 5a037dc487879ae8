/*
 * Creates, lists and streams HotSpot heap dump files kept under ConfLog.heapdump_root.
 * callHeapDump rate-limits requests and builds a timestamped file name, then dumpHeap writes the
 * dump through the HotSpotDiagnosticMXBean, reached by reflection. listHeapDump reports the .hprof
 * files in that directory, and downloadHeapDump sends one of them to a handler in chunks. The
 * static lastCallTime is shared by every caller of callHeapDump.
 */
package valvadex.agent.control;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.MBeanServer;

import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfLog;
import valvadex.io.DataInputX;
import valvadex.lang.H2;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.SystemUtil;

public class AgentHeapDump {
    private static String fileExt = ".hprof";
    /**
     * Time in ms of the last request that passed the 10-second gate; 0 lets the first request
     * through.
     */
    private static long lastCallTime = 0l;

    public static String callHeapDump(ParamPack p){
        File hprofDir = new File(ConfLog.heapdump_root);
        if(!hprofDir.exists()){
            hprofDir.mkdirs();
        }

        long curTime = System.currentTimeMillis();
        if(curTime - lastCallTime < 10000){
            return "please wait 10 sec. from last request...";
        }
        // Set before the Java version check, so even a request refused for Java 1.5 starts a new
        // 10-second window.
        lastCallTime = curTime;

        String date = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        // The name is heapdump-, the agent's ONAME, a yyyyMMdd-HHmmss timestamp and .hprof.
        String fileName = "heapdump-" + SecurityMaster.getInstance().ONAME + "-"
                + date + fileExt;

        if(SystemUtil.IS_JAVA_1_5){
            return "dumpHeap only works on a Sun Java 1.6+ VM";
        }

        return dumpHeap(new File(hprofDir, fileName));
    }

    /**
     * Returns null on success and an error message otherwise. The MXBean interface is loaded by
     * name and called reflectively, so there is no compile-time dependency on com.sun.management;
     * live=true dumps only reachable objects.
     */
    public static String dumpHeap(File fileName) {
        Class clazz;
        Object hotspotMBean;
        try {
            clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            hotspotMBean = null;
        } catch (ClassNotFoundException e) {
            return "dumpHeap only works on a Java 1.6+ VM";
        }

        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, "com.sun.management:type=HotSpotDiagnostic", clazz);
        } catch (Throwable e) {
            return "dumpHeap was unable to obtain the HotSpotDiagnosticMXBean: " + e.getMessage();
        }

        try {
            Method method = hotspotMBean.getClass().getMethod("dumpHeap", String.class, boolean.class);
            method.invoke(hotspotMBean, fileName.getAbsolutePath(), true);
            return null;
        } catch (InvocationTargetException e) {
            // Reports the exception thrown inside dumpHeap itself rather than its reflective
            // wrapper.
            Throwable t = e.getCause() != null ? e.getCause() : e;
            return "dumpHeap threw a InvocationTargetException: " + t;
        } catch (Throwable e) {
            return "dumpHeap threw a Throwable: " + e;
        }
    }

    /**
     * Builds parallel name and size lists, in bytes, with one row per regular file ending in
     * .hprof; a missing directory gives two empty lists.
     */
    public static MapValue listHeapDump(){
        MapValue ent = new MapValue();
        ListValue nameLv = ent.newList("name");
        ListValue sizeLv = ent.newList("size");

        File root = new File(ConfLog.heapdump_root);
        if(!root.exists()){ return ent ; }

        File fileList[] = root.listFiles();
        if(fileList != null && fileList.length > 0){
            for(int i = 0 ; i < fileList.length ; i++){
                File f = fileList[i];
                if(!f.isFile() || !f.getName().endsWith(fileExt)) continue;
                nameLv.add(f.getName());
                sizeLv.add(f.length());
            }
        }

        return ent;
    }

    /**
     * Sends chunks of at most 2 MB: a 5 MB file gives 2 MB, 2 MB and 1 MB, then process(false,
     * null) to mark the end. Full chunks reuse one buffer array, so the handler must consume it
     * before returning. A name resolving outside the dump directory, such as ../x, returns with no
     * handler call.
     */
    public static void downloadHeapDump(String name, H2<Boolean, byte[]> handler){
        int buff = 1024 * 1024 * 2;
        File root = new File(ConfLog.heapdump_root);
        File downloadFile = new File(root, name);
        try {
            if (!isInsideDir(root, downloadFile)) {
                return;
            }
            RandomAccessFile raf = new RandomAccessFile(downloadFile, "r");
            byte[] buffer = new byte[buff];
            long offset = downloadFile.length();
            long read = 0;
            while (read < offset) {
                int unitsize = (int) (offset - read >= buff ? buff : offset - read);
                raf.read(buffer, 0, unitsize);
                read += unitsize;

                handler.process(true,
                        (buffer.length == unitsize) ? buffer : DataInputX.get(buffer, 0, unitsize));
            }
            raf.close();
            handler.process(false, null);
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * Canonical paths resolve .. and links first; the appended separator keeps a root of /dumps
     * from matching /dumps2/a.hprof.
     */
    private static boolean isInsideDir(File dir, File f) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return f.getCanonicalPath().startsWith(dirPath);
    }
}
