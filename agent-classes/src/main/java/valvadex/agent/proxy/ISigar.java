/*
 * Facade over sigar system queries. It covers host CPU totals and per-CPU lists, memory, swap,
 * network statistics and interfaces, and file systems with their usage. It also reports
 * per-process CPU, memory and file-descriptor counts. isOk and getError expose its status.
 */
package valvadex.agent.proxy;

import valvadex.sigar.Cpu;
import valvadex.sigar.CpuPerc;
import valvadex.sigar.FileSystem;
import valvadex.sigar.FileSystemUsage;
import valvadex.sigar.Mem;
import valvadex.sigar.NetInterfaceConfig;
import valvadex.sigar.NetInterfaceStat;
import valvadex.sigar.NetStat;
import valvadex.sigar.ProcCpu;
import valvadex.sigar.ProcMem;
import valvadex.sigar.Swap;

public interface ISigar{
	public boolean isOk();
	public long getPid();
	public String getError();

	public long getProcFd(long pid);
	public ProcCpu getProcCpu (long pid);
	public ProcMem getProcMem (long pid);
	public CpuPerc getCpuPerc();
	public CpuPerc[] getCpuPercList();
	public Cpu getCpu();
	public Cpu[] getCpuList();
	public Mem getMem();
	public NetStat getNetStat();
	public Swap getSwap();
	public FileSystem[] getFileSystemList();
	public FileSystemUsage getFileSystemUsage(String fsName);
	public String[] getNetInterfaceList();
	public NetInterfaceConfig getNetInterfaceConfig(String name);
	public NetInterfaceStat getNetInterfaceStat(String name);
}
