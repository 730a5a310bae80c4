package com.hp.ftpclient;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A real FTP server (Apache FtpServer) on port 21 of this machine, started once for all tests,
 * with one user who may write in a temporary home folder. Like most servers, it refuses a PORT
 * address other than the client's own.
 */
class TestServer {
	static final String USER = "tester";
	static final String PASSWORD = "secret";
	private static File home;

	static synchronized File home() throws Exception {
		if (home == null) {
			File dir = Files.createTempDirectory("ftphome").toFile();
			FtpServerFactory server = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setPort(21);
			DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
			data.setActiveIpCheck(true);
			listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
			server.addListener("default", listener.createListener());
			BaseUser user = new BaseUser();
			user.setName(USER);
			user.setPassword(PASSWORD);
			user.setHomeDirectory(dir.getPath());
			user.setAuthorities(List.of(new WritePermission()));
			server.getUserManager().save(user);
			server.createServer().start();
			home = dir;
		}
		return home;
	}

	static File write(String path, String text) throws Exception {
		File f = new File(home(), path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}
}
