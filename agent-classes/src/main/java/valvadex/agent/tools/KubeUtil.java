/*
 * Finds an identifier for the running container by reading files under /proc/self and keeps it,
 * with its hash, in two static fields that other code reads. loadContainerId tries the cgroup file
 * first and turns to mountinfo only when that fails, and does nothing once an id is held. Each
 * loader scans line by line and accepts the first candidate longer than five characters, hashing
 * it into container_key. Read and parse errors are logged and treated as no match. main replays
 * both parsing rules on built-in sample text and prints the results, writing the same static
 * fields.
 */
package valvadex.agent.tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import valvadex.agent.Logger;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class KubeUtil {
	/**
	 * Stays 0 until an id is accepted; loadFromMountinfo sets it back to 0 when it finds nothing.
	 */
	public static int container_key = 0; // hash of container_id
	/**
	 * A non-null value is what loadContainerId takes as already resolved.
	 */
	public static String container_id = null; // container id (cgroup) or pod uid (mountinfo)

	public static void loadContainerId() {
		// Any non-null id, whichever loader set it, ends the lookup, so the files are not read
		// again.
		if (container_id != null)
			return;
		// Mountinfo is consulted only when the cgroup scan returns false.
		if (loadFromCgroup())
			return;
		loadFromMountinfo();
	}

	public static boolean loadFromMountinfo() {
		File f = new File("/proc/self/mountinfo");
		// An unreadable file returns false without touching either field.
		if (!f.canRead())
			return false;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(f));
			String line;
			String[] lineParts;
			while ((line = reader.readLine()) != null) {
				line = StringUtil.trim(line);
				// Only mount lines whose source path passes through a kubelet pods directory are
				// considered.
				if (StringUtil.isNotEmpty(line) && line.indexOf("/kubelet/pods/") >= 0) {
					lineParts = StringUtil.split(line, "/kubelet/pods/");// uid/ctid/volume..
					if (lineParts != null && lineParts.length > 1) {
						// Element 0 of the remainder split on '/' becomes the id; in the sample
						// mountinfo in main that is the 36-character segment right after the
						// marker.
						container_id = StringUtil.split(lineParts[1], '/')[0];
					}
					// Ids of five or fewer characters are rejected and scanning moves to the next
					// line.
					if (container_id.length() > 5) {
						container_key = HashUtil.hash(container_id);
						return true;
					}
				}
			}
		} catch (Throwable e) {
			// Any error ends the scan and is only logged, then the method falls through to the
			// reset below.
			Logger.info("INIT", "ValvaDex ContainerID: " + e);
		} finally {
			FileUtil.close(reader);
		}
		// Reached when no line qualified or an error occurred; clearing both fields means a
		// rejected candidate is not left behind.
		container_key = 0;
		container_id = null;
		return false;
	}

	/**
	 * Returns true on the first cgroup line that yields a candidate longer than five characters.
	 */
	public static boolean loadFromCgroup() {
		File f = new File("/proc/self/cgroup");
		if (!f.canRead())
			return false;
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(f));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = StringUtil.trim(line);
				// Blank lines are skipped.
				if (!StringUtil.isNotEmpty(line))
					continue;

				// Lines containing "/ecs/" take the part after the last '/' directly, without the
				// further cuts used below.
				if (line.indexOf("/ecs/") >= 0) {
					container_id = StringUtil.cutLastString(line, '/');
					if (container_id.length() > 5) {
						container_key = HashUtil.hash(container_id);
						return true;
					}
				} else {
					// Other lines go through four successive cuts on '/', ".scope", '-' and ':';
					// the second sample in main replays exactly these steps.
					line = StringUtil.cutLastString(line, '/');
					line = StringUtil.cutOut(line, ".scope");
					line = StringUtil.cutLastString(line, '-');
					container_id = StringUtil.cutLastString(line, ':');
					// A short candidate falls through to the next line.
					if (container_id.length() > 5) {
						container_key = HashUtil.hash(container_id);
						return true;
					}
				}
			}
		} catch (Throwable e) {
			Logger.info("INIT", "ValvaDex ContainerID: " + e);
		} finally {
			FileUtil.close(reader);
		}
		// False when no line qualified or reading failed; loadContainerId then tries mountinfo.
		return false;
	}

	/**
	 * Checks the parsing rules by hand on fixed inputs; it also overwrites container_id and
	 * container_key as a side effect.
	 */
	public static void main(String[] args) {
		String line1 = "12:devices:/kubepods/burstable/pod448af1b5-d006-4ce7-8c1d-c4ace8c5467a/cri-5406dc7896f6c60fd32c5ef898dc148a69b22d4ee45ba51f39348b8ee79fc177.scope";
		line1 = StringUtil.cutLastString(line1, '/');
		line1 = StringUtil.cutOut(line1, ".scope");
		// This sample uses delimAfterString on "-" where loadFromCgroup uses cutLastString, so its
		// printed value follows a different step from the loader.
		line1 = StringUtil.delimAfterString(line1, "-");
		container_id = StringUtil.cutLastString(line1, ':');
		System.out.println(container_id);

		String line2 = "kubepods-burstable-podf830a504_8f73_4e7f_a245_294c1fe73012.slice:cri-containerd:8dbde4df6ca34255add327dc1fc9003f57f56ab3ee46aabb8de4e50ee498170e";
		line2 = StringUtil.cutLastString(line2, '/');
		line2 = StringUtil.cutOut(line2, ".scope");
		line2 = StringUtil.cutLastString(line2, '-');
		container_id = StringUtil.cutLastString(line2, ':');
		System.out.println(container_id);

		// The sample mountinfo text goes into an in-memory buffer so the loader's read loop can
		// run without /proc.
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		OutputStreamWriter w = new OutputStreamWriter(f);
		try {
			w.write("2404 2299 0:285 / / rw,relatime master:684 - overlay overlay rw,lowerdir=/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/675/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/674/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/673/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/672/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/671/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/670/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/669/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/668/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/667/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/666/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/665/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/664/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/663/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/662/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/661/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/660/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/659/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/658/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/657/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/656/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/655/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/654/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/653/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/652/fs:/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/651/fs,upperdir=/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/676/fs,workdir=/var/lib/containerd/io.containerd.snapshotter.v1.overlayfs/snapshots/676/work\n" +
					"2405 2404 0:287 / /proc rw,nosuid,nodev,noexec,relatime - proc proc rw\n" +
					"2406 2404 0:288 / /dev rw,nosuid - tmpfs tmpfs rw,size=65536k,mode=755,inode64\n" +
					"2407 2406 0:289 / /dev/pts rw,nosuid,noexec,relatime - devpts devpts rw,gid=5,mode=620,ptmxmode=666\n" +
					"2408 2406 0:276 / /dev/mqueue rw,nosuid,nodev,noexec,relatime - mqueue mqueue rw\n" +
					"2409 2404 0:281 / /sys ro,nosuid,nodev,noexec,relatime - sysfs sysfs ro\n" +
					"2410 2409 0:28 / /sys/fs/cgroup ro,nosuid,nodev,noexec,relatime - cgroup2 cgroup rw\n" +
					"2411 2404 8:1 /var/lib/kubelet/pods/82146487-1b4e-485c-a4ee-0bcd6c27c80c/volumes/kubernetes.io~empty-dir/valvadex-lib-volume /valvadex rw,relatime - ext4 /dev/root rw,discard,errors=remount-ro\n" +
					"2412 2404 8:1 /var/lib/kubelet/pods/82146487-1b4e-485c-a4ee-0bcd6c27c80c/volumes/kubernetes.io~configmap/valvadex-virtual-startup/..2023_03_03_05_58_54.3588622124/virtual_startup.sh /bin/virtual_startup.sh ro,relatime - ext4 /dev/root rw,discard,errors=remount-ro\n" +
					"2413 2404 8:1 /var/lib/kubelet/pods/82146487-1b4e-485c-a4ee-0bcd6c27c80c/etc-hosts /etc/hosts rw,relatime - ext4 /dev/root rw,discard,errors=remount-ro\n" +
					"2414 2406 8:1 /var/lib/kubelet/pods/82146487-1b4e-485c-a4ee-0bcd6c27c80c/containers/valvadex-virtual-sample-app/f9da6bb9 /dev/termination-log rw,relatime - ext4 /dev/root rw,discard,errors=remount-ro\n" +
					"2415 2404 8:1 /var/lib/containerd/io.containerd.grpc.v1.cri/sandboxes/1932dc033d69388e3ddd14fb2c6532010f9730d1926e32bbdfc70f0b383e67e7/hostname /etc/hostname rw,relatime - ext4 /dev/root rw,discard,errors=remount-ro\n" +
					"2416 2404 8:1 /var/lib/containerd/io.containerd.grpc.v1.cri/sandboxes/1932dc033d69388e3ddd14fb2c6532010f9730d1926e32bbdfc70f0b383e67e7/resolv.conf /etc/resolv.conf rw,relatime - ext4 /dev/root rw,discard,errors=remount-ro\n" +
					"2417 2406 0:273 / /dev/shm rw,nosuid,nodev,noexec,relatime - tmpfs shm rw,size=65536k,inode64\n" +
					"2418 2404 0:272 / /run/secrets/kubernetes.io/serviceaccount ro,relatime - tmpfs tmpfs rw,size=4664608k,inode64\n" +
					"2300 2405 0:287 /bus /proc/bus ro,nosuid,nodev,noexec,relatime - proc proc rw\n" +
					"2301 2405 0:287 /fs /proc/fs ro,nosuid,nodev,noexec,relatime - proc proc rw\n" +
					"2302 2405 0:287 /irq /proc/irq ro,nosuid,nodev,noexec,relatime - proc proc rw\n" +
					"2303 2405 0:287 /sys /proc/sys ro,nosuid,nodev,noexec,relatime - proc proc rw\n" +
					"2304 2405 0:287 /sysrq-trigger /proc/sysrq-trigger ro,nosuid,nodev,noexec,relatime - proc proc rw\n" +
					"2305 2405 0:290 / /proc/acpi ro,relatime - tmpfs tmpfs ro,inode64\n" +
					"2306 2405 0:288 /null /proc/kcore rw,nosuid - tmpfs tmpfs rw,size=65536k,mode=755,inode64\n" +
					"2307 2405 0:288 /null /proc/keys rw,nosuid - tmpfs tmpfs rw,size=65536k,mode=755,inode64\n" +
					"2308 2405 0:288 /null /proc/timer_list rw,nosuid - tmpfs tmpfs rw,size=65536k,mode=755,inode64\n" +
					"2309 2405 0:291 / /proc/scsi ro,relatime - tmpfs tmpfs ro,inode64\n" +
					"2310 2409 0:292 / /sys/firmware ro,relatime - tmpfs tmpfs ro,inode64");
			// Flushing pushes the writer's buffered characters into the byte array before
			// toByteArray reads it; without it the buffer could be incomplete.
			w.flush();
		} catch (IOException e) {
			return;
		}
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(f.toByteArray())));
		String line;
		try {
			// Same matching as loadFromMountinfo; the first kubelet pods line in the sample yields
			// a 36-character id, which passes the length check.
			while ((line = reader.readLine()) != null) {
				line = StringUtil.trim(line);
				if (StringUtil.isNotEmpty(line) && line.indexOf("/kubelet/pods/") >= 0) {
					String[] lineParts = StringUtil.split(line, "/kubelet/pods/");// uid/ctid/volume..
					if (lineParts != null && lineParts.length > 1) {
						container_id = StringUtil.split(lineParts[1], '/')[0];
					}
					if (container_id.length() > 5) {
						container_key = HashUtil.hash(container_id);
						// Success returns without printing, so only the two cgroup results appear
						// in the output.
						return;
					}
				}
			}
		} catch (IOException e) {
			System.out.println(e);
			return;
		}
		// Reached only when no sample line gives a candidate longer than five characters.
		System.out.println("containerid failed");
	}

}
