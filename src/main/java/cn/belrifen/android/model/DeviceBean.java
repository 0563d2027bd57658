package cn.belrifen.android.model;

public class DeviceBean {

	private String name;
	private String id;
	private String ip;
	private String pc;
	private int port = 80;
	private int status = 0;

	public DeviceBean() {

	}

	public DeviceBean(String name) {
		// Marks the entry with id add_devices and sets only pc; name and ip stay null.
		id = "add_devices";
		pc = name;
	}

	public DeviceBean(String id, String name) {
		this.id = id;
		this.pc = name;
		this.name = name;
		this.ip = name;
	}

	public DeviceBean(String id, String name, String ip, String pc, int port,
			int status) {
		this.id = id;
		this.name = name;
		if (!ip.startsWith("http://") && !ip.startsWith("https://")) {
			this.ip = "http://" + ip;
		} else {
			this.ip = ip;
		}
		this.pc = pc;
		this.port = port;
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		// A null ip throws NullPointerException here; the port is kept separately and never joined
		// into the address.
		if (!ip.startsWith("http://") && !ip.startsWith("https://")) {
			this.ip = "http://" + ip;
		} else {
			this.ip = ip;
		}
	}

	public String getPc() {
		return pc;
	}

	public void setPc(String pc) {
		this.pc = pc;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
