/*
 * Builds the merge tool's task list from a Mantis server over SOAP. The caller sets the
 * configuration and password, then calls loadTasks. loadTasks reads the status table and walks the
 * user's accessible projects, fetching issue headers either per project or through a named saved
 * filter. It keeps only headers whose status name passes the configured status list, and wraps
 * each kept header in a Task that reads its number and summary from the header.
 */
package de.oblelor.deskapps.mergetool;

import biz.futureware.mantis.rpc.soap.client.FilterData;
import biz.futureware.mantis.rpc.soap.client.IssueHeaderData;
import biz.futureware.mantis.rpc.soap.client.MantisConnectLocator;
import biz.futureware.mantis.rpc.soap.client.MantisConnectPortType;
import biz.futureware.mantis.rpc.soap.client.ObjectRef;
import biz.futureware.mantis.rpc.soap.client.ProjectData;

import de.oblelor.jdbutils.CsvLine;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisProperties;

/**
 * Reads tasks from a Mantis bug tracker SOAP server.
 */
public class MantisConnector {
	private static final Logger	 log = Logger.getLogger("mergetool");
	private MergeToolConfig      config;
	private String 			     password;

	public MantisConnector() {
	}

	public void setConfig(MergeToolConfig config) {
		this.config = config;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Requires setConfig first, since config is used without a check. RemoteException is itself an
	 * IOException, so failures of SOAP calls pass through unchanged. A ServiceException from
	 * creating the port is wrapped instead.
	 */
	public Collection<Task> loadTasks() throws IOException {
		List<Task> tasks = new LinkedList<Task>();
		String url = config.getBugtrackerUrl();
		String user = config.getBugtrackerUsername();
		String pw = password;
		if (Boolean.TRUE.equals(config.getAcceptAllSSLCertificates())) {
			// AxisProperties holds this setting globally, and nothing here resets it when the
			// option is off.
			AxisProperties.setProperty("axis.socketSecureFactory",
					TrustAllSocketFactory.class.getName());
			log.log(Level.FINE, "Set axis.socketSecureFactory={0}", AxisProperties
					.getProperty("axis.socketSecureFactory"));
		}
		// Nota bene: the statusFilter may be empty to retrieve all tasks,
		// corresponding to no filter being set. This should not be confused
		// with all possible Mantis statuses being selected.

		Set<String> statusFilter = new HashSet<String>();
		if (config.getBugtrackerStatusFilterCommaSep() != null && !config.getBugtrackerStatusFilterCommaSep().isEmpty()) {
			// Splits the comma-separated names with CsvLine, using a double quote as the quote
			// character. Each name is later compared with Mantis status names, and duplicates
			// collapse in the set.
			CsvLine l = new CsvLine(config.getBugtrackerStatusFilterCommaSep(), ',', '"');
			String s;
			while ((s = l.next()) != null) {
				statusFilter.add(s);
			}
		}
		try {
			// note that statuses are Mantis numbers in the mc_project_get_issue_headers
			// API ?! (and names in other essential places)
			Map<BigInteger, String> statuses = new TreeMap<BigInteger, String>();
			MantisConnectLocator l = new MantisConnectLocator();
			MantisConnectPortType p = l.getMantisConnectPort(new URL(url));
			// Maps numeric status ids to names, so the numeric status in each issue header can be
			// checked against the name-based filter.
			ObjectRef[] allsdata = p.mc_enum_status(user, pw);
			for (ObjectRef sdata : allsdata) {
				statuses.put(sdata.getId(), sdata.getName());
			}
			ProjectData[] allpdata = p.mc_projects_get_user_accessible(user, pw);
			for (ProjectData pdata : allpdata) {
				// Project and custom filters both match by exact name. A null or empty value
				// switches that filter off.
				if (config.getBugtrackerProjectFilter() != null && !config.getBugtrackerProjectFilter().isEmpty()) {
					// consider only the selected project
					if (!config.getBugtrackerProjectFilter().equals(pdata.getName())) {
						continue;
					}
				}
				if (config.getBugtrackerCustomFilter() != null && !config.getBugtrackerCustomFilter().isEmpty()) {
					// consider only the selected custom filter
					FilterData[] allfdata = p.mc_filter_get(user, pw, pdata.getId());
					// A project with no filter of that name contributes no tasks. If several
					// filters share the name, each one's issues are added, so tasks can repeat.
					for (FilterData fdata : allfdata) {
						if (!config.getBugtrackerCustomFilter().equals(fdata.getName())) {
							continue;
						}
						else {
							IssueHeaderData[] allidata = p.mc_filter_get_issue_headers(user, pw,
										pdata.getId(), fdata.getId(), BigInteger.valueOf(0), BigInteger
													.valueOf(-1));
							for (IssueHeaderData idata : allidata) {
								addFiltered(statusFilter, tasks, statuses, idata);
							}
						}
					}
				}
				else {
					// get all tasks for the project
					IssueHeaderData[] allidata = p.mc_project_get_issue_headers(user, pw, pdata.getId(), BigInteger
								.valueOf(0), BigInteger.valueOf(-1));
					for (IssueHeaderData idata : allidata) {
						addFiltered(statusFilter, tasks, statuses, idata);
					}
				}
			}
		}
		catch (ServiceException e0) {
			throw new IOException(e0.getMessage(), e0);
		}

		return tasks;
	}

	private void addFiltered(Set<String> statusFilter, List<Task> tasks, Map<BigInteger, String> statuses,
				final IssueHeaderData d) {
		// A status id missing from the table gives a null name, which passes only when the status
		// filter is empty. For example, a filter of {resolved} keeps a header whose id maps to
		// resolved and drops one that maps to any other name.
		String status = statuses.get(d.getStatus());
		if (statusFilter.size() == 0 || statusFilter.contains(status)) {
			tasks.add(getTask(status, d));
		}
	}

	private Task getTask(final String status, final IssueHeaderData d) {
		return new Task() {
			public int compareTo(Task o) {
				// Orders tasks by ascending number: a task numbered 5 compares as -1 against one
				// numbered 7.
				return o.getTaskNo() > getTaskNo() ? -1 : o.getTaskNo() < getTaskNo() ? 1 : 0;
			}

			public int getTaskNo() {
				return d.getId().intValue();
			}

			public String getStatus() {
				return status;
			}

			public String getText() {
				return d.getSummary();
			}
		};
	}
}
