package jp.ralritec.evart;

public class HostInfo {
	public boolean FoundHost = false;	// flag set when we find the host
	
	public long LatestConfirmationTime = 0;
	
	public String HostMachineName = null;
	public String HostProgramName = null;
	public byte[] HostMachineAddress = new byte[4];		// Our host executable's machine IP address
		
	public byte[] HostProgramVersion = new byte[4];
}
