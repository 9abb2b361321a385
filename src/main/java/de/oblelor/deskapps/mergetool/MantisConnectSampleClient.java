/*
 * Command-line check of the Mantis SOAP stubs. It takes the server URL, user name and password as
 * the first three arguments and prints the server's version. It then lists each project the user
 * can access, with the summary and id of every issue in it.
 */
package de.oblelor.deskapps.mergetool;

import biz.futureware.mantis.rpc.soap.client.IssueHeaderData;
import biz.futureware.mantis.rpc.soap.client.MantisConnectLocator;
import biz.futureware.mantis.rpc.soap.client.MantisConnectPortType;
import biz.futureware.mantis.rpc.soap.client.ProjectData;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisProperties;

/**
 * Simple "client" to test the Mantis stubs from the command line.
 */
public class MantisConnectSampleClient {
	public static void main(String... args) throws MalformedURLException, ServiceException, RemoteException {
		String url = args[0];
		String user = args[1];
		String pw = args[2];

		// Selects the Axis socket factory used for https URLs before the port is created.
		AxisProperties.setProperty("axis.socketSecureFactory",
				"org.apache.axis.components.net.SunFakeTrustSocketFactory");

		MantisConnectLocator l = new MantisConnectLocator();

		MantisConnectPortType p = l.getMantisConnectPort(new URL(url));

		String s = p.mc_version();
		System.out.println("mc_version = " + s);

		ProjectData[] allpdata = p.mc_projects_get_user_accessible(user, pw);
		for (ProjectData pdata : allpdata) {
			System.out.println(pdata.getName() + "(" + pdata.getId() + ")");
			// The page arguments 0 and -1 are the same values MantisConnector passes when it
			// fetches a project's issue headers.
			IssueHeaderData[] allissues = p.mc_project_get_issue_headers(user, pw, pdata.getId(), BigInteger.valueOf(0), BigInteger.valueOf(-1));
			for (IssueHeaderData issue : allissues) {
				System.out.println("  " + issue.getSummary() + "(" + issue.getId() + ")");
			}
		}
	}
}
