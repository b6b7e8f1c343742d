// Stand-in for the Hail Recon backend (part of backend.BackendServer): the in-memory state it
// answers from, loaded from stubs/backend/seed.json and changed by the app's calls. Tests read it
// through BackendServer.state() (markers, e-mails sent, log lines kept, ...).
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendState
{
	public static final class User
	{
		public long id;
		public String name, email, password, initials, status;
		public boolean admin, seeAllMarkers;
	}

	public static final class Session
	{
		public String token, visitorToken, deviceToken = "", phoneType = "", phoneOSVersion = "";
		public Long userId;
		public boolean paused, silenced;
	}

	public static final class Device
	{
		public String visitorToken, token, version, os, deviceType, osVersion, deviceToken;
		public Long userId;
	}

	public static final class Status
	{
		public long id, workflowId;
		public String workflow, description, color;
		public boolean contactAttempt, noteRequired;
		public List<Integer> metrics = new ArrayList<>();
	}

	public static final class Contact
	{
		public long id;
		public boolean primary;
		public String name = "", phone = "", mobile = "", email = "", memo = "";
	}

	public static final class FollowUp
	{
		public Long userId;
		public long date;
		public boolean hasNoTime;
		public Integer duration;
		public boolean answered;
	}

	public static final class Note
	{
		public long id, userId, created;
		public Long statusId;
		public boolean contactAttempt, systemNote;
		public String note = "";
		public FollowUp followUp;
		public Double userLat, userLng;
	}

	public static final class Report
	{
		public String reportToken;
		public long markerId, created;
		public boolean legacy;
	}

	public static final class Marker
	{
		public long id, statusId, createdBy, created;
		public double lat, lng;
		public String street = "", city = "", state = "", zip = "", comments = "", source = "";
		public Long assignedTo, fileDate;
		public Double monitoredSize;
		public List<Long> tags = new ArrayList<>();
		public Map<Integer, String> customFields = new TreeMap<>();
		public List<Contact> contacts = new ArrayList<>();
		public List<Note> notes = new ArrayList<>();
		public List<Report> reports = new ArrayList<>();
	}

	public static final class Pic
	{
		public long id, markerId, userId, taken, size, uploadedSize;
		public Double lat, lng;
		public int width, height, orientation;
		public double bearing;
		public boolean uploaded;
		public String cameraSessionId;
		public List<PicNote> notes = new ArrayList<>();
	}

	public static final class PicNote
	{
		public long id, userId, created;
		public String note;
		public List<String> mentions = new ArrayList<>();
	}

	public static final class StormReport
	{
		public double lat, lng;
		public Double size;
		public Integer speed;
		public long time;
		public String location, comments;
	}

	public static final class Swath
	{
		public int storm, level;
		public List<List<double[]>> rings = new ArrayList<>();
	}

	public static final class Warning
	{
		public String type;
		public List<double[]> ring;
	}

	public static final class HailDate
	{
		public String day;
		public long fileDate;
		public boolean sample;
		public int impactRating, impactedHouseholds;
		public List<Swath> swaths = new ArrayList<>();
		public List<StormReport> hailReports = new ArrayList<>(), windReports = new ArrayList<>();
		public List<Warning> warnings = new ArrayList<>();
	}

	public static final class Territory
	{
		public long id;
		public String name, lineColor, fillColor;
		public double lineOpacity, lineWidth, fillOpacity;
		public List<double[]> ring;
	}

	public static final class Alert
	{
		public long id, userId, createdLocal;
		public int type;
		public String message;
		public Double lat, lng;
		public Long fileDate;
	}

	public static final class Filter
	{
		public List<Long> team = new ArrayList<>(), status = new ArrayList<>(), tags = new ArrayList<>();
		public String searchText = "";
		public List<double[]> shape;
	}

	public static final class Route
	{
		public long userId;
		public String fileDate;
		public List<double[]> points = new ArrayList<>();
	}

	public static final class SpotRequest
	{
		public long id, userId;
		public String fileDate;
		public double lat, lng, size;
	}

	public static final class CannedResponse
	{
		public long id, statusId;
		public boolean contactAttempt;
		public String note;
	}

	/** An e-mail the backend would have sent. */
	public static final class Email
	{
		public final String endpoint, to, subject, body;

		Email(String endpoint, String to, String subject, String body)
		{
			this.endpoint = endpoint;
			this.to = to;
			this.subject = subject;
			this.body = body;
		}

		@Override
		public String toString() { return endpoint + " to " + to + ": " + subject; }
	}

	// The account (one) and what belongs to it.
	String accountName;
	boolean accountActive, contactDataAllowed;
	long defaultStatusId;
	String regionName;
	List<double[]> region;
	JSONObject demographics;

	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<Long, Status> statuses = new LinkedHashMap<>();
	final Map<Long, String> tags = new LinkedHashMap<>();
	final Map<Integer, String> customFields = new TreeMap<>();
	final List<HailDate> hailDates = new ArrayList<>();
	final List<Territory> territories = new ArrayList<>();
	final Map<Long, Marker> markers = new LinkedHashMap<>();
	final List<Alert> alerts = new ArrayList<>();
	final List<CannedResponse> cannedResponses = new ArrayList<>();

	// Made by the app's calls.
	final Map<String, Session> sessions = new HashMap<>();
	final List<Device> devices = new ArrayList<>();
	final Map<Long, Filter> filters = new HashMap<>();
	final List<Route> routes = new ArrayList<>();
	final Map<Long, Pic> pics = new LinkedHashMap<>();
	final Map<Long, SpotRequest> spotRequests = new HashMap<>();
	/** ReconMarkerReportToken_id (mobile token) to the report's ReportToken. */
	final Map<String, String> mobileTokens = new HashMap<>();
	/** ReconMarkerImpactToken_id (legacy reports) to the marker id. */
	final Map<String, Long> impactTokens = new HashMap<>();
	final List<Email> emails = new ArrayList<>();
	final List<String> logLines = new ArrayList<>();
	final List<String> sessionExceptions = new ArrayList<>();

	private long next_id = 100000;

	synchronized long nextId() { return next_id++; }

	/** The real time (java.time, which Robolectric leaves alone, unlike System.currentTimeMillis in a test). */
	static long now() { return Instant.now().toEpochMilli(); }

	static String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

	// ---------------------------------------------------------------------------------------
	// What tests read.

	public synchronized List<Marker> markers() { return new ArrayList<>(markers.values()); }

	public synchronized Marker marker(long id) { return markers.get(id); }

	public synchronized List<Email> emails() { return new ArrayList<>(emails); }

	/** Lines posted to the log webhook (webhook.logentries.com). */
	public synchronized List<String> logLines() { return new ArrayList<>(logLines); }

	/** ExceptionData of every mobile2g/SessionException call. */
	public synchronized List<String> sessionExceptions() { return new ArrayList<>(sessionExceptions); }

	public synchronized List<Pic> pics() { return new ArrayList<>(pics.values()); }

	public synchronized List<Alert> alerts() { return new ArrayList<>(alerts); }

	public synchronized List<Route> routes() { return new ArrayList<>(routes); }

	public synchronized List<Device> devices() { return new ArrayList<>(devices); }

	public synchronized Session session(String token) { return sessions.get(token); }

	public synchronized Filter filter(long userId) { return filters.get(userId); }

	public synchronized User user(String email)
	{
		for (User user : users.values())
			if (user.email.equalsIgnoreCase(email))
				return user;

		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Seed.

	static BackendState fromSeed(InputStream in) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		JSONObject seed = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
		BackendState state = new BackendState();

		JSONObject account = seed.getJSONObject("account");
		state.accountName = account.getString("Name");
		state.accountActive = account.getBoolean("Active");
		state.contactDataAllowed = account.getBoolean("ContactDataAllowed");
		state.defaultStatusId = account.getLong("DefaultStatus_id");

		for (JSONObject o : objects(seed.getJSONArray("users")))
		{
			User user = new User();
			user.id = o.getLong("User_id");
			user.name = o.getString("Name");
			user.email = o.getString("Email");
			user.password = o.getString("Password");
			user.initials = o.getString("Initials");
			user.status = o.getString("Status");
			user.admin = o.getBoolean("IsAccountAdmin");
			user.seeAllMarkers = o.getBoolean("CanSeeAllMarkers");
			state.users.put(user.id, user);
		}

		for (JSONObject o : objects(seed.getJSONArray("statuses")))
		{
			Status status = new Status();
			status.id = o.getLong("ReconMarkerStatus_id");
			status.workflowId = o.getLong("WorkflowType_id");
			status.workflow = o.getString("WorkflowTypeDescription");
			status.description = o.getString("StatusDescription");
			status.color = o.getString("Color");
			status.contactAttempt = o.getBoolean("IsContactAttempt");
			status.noteRequired = o.getBoolean("NoteRequired");
			JSONArray metrics = o.getJSONArray("Metrics");
			for (int i = 0; i < metrics.length(); i++)
				status.metrics.add(metrics.getInt(i));
			state.statuses.put(status.id, status);
		}

		for (JSONObject o : objects(seed.getJSONArray("tags")))
			state.tags.put(o.getLong("Tag_id"), o.getString("Name"));

		for (JSONObject o : objects(seed.getJSONArray("customFields")))
			state.customFields.put(o.getInt("CustomField_ord"), o.getString("FieldName"));

		JSONObject region = seed.getJSONObject("region");
		state.regionName = region.getString("Name");
		state.region = ring(region.getJSONArray("Ring"));
		state.demographics = region.getJSONObject("Demographics");

		for (JSONObject o : objects(seed.getJSONArray("territories")))
		{
			Territory territory = new Territory();
			territory.id = o.getLong("Territory_id");
			territory.name = o.getString("Name");
			territory.lineColor = o.getString("LineColor");
			territory.lineOpacity = o.getDouble("LineOpacity");
			territory.lineWidth = o.getDouble("LineWidth");
			territory.fillColor = o.getString("FillColor");
			territory.fillOpacity = o.getDouble("FillOpacity");
			territory.ring = ring(o.getJSONArray("Ring"));
			state.territories.add(territory);
		}

		for (JSONObject o : objects(seed.getJSONArray("hailDates")))
		{
			HailDate date = new HailDate();
			date.day = o.getString("FileDate");
			date.fileDate = time(date.day);
			date.sample = o.getBoolean("Sample");
			date.impactRating = o.getInt("ImpactRating");
			date.impactedHouseholds = o.getInt("ImpactedHouseholds");

			for (JSONObject s : objects(o.getJSONArray("Swaths")))
			{
				Swath swath = new Swath();
				swath.storm = s.getInt("Storm");
				swath.level = s.getInt("Level");
				JSONArray rings = s.getJSONArray("Rings");
				for (int i = 0; i < rings.length(); i++)
					swath.rings.add(ring(rings.getJSONArray(i)));
				date.swaths.add(swath);
			}

			for (JSONObject r : objects(o.getJSONArray("HailReports")))
				date.hailReports.add(stormReport(r));

			for (JSONObject r : objects(o.getJSONArray("WindReports")))
				date.windReports.add(stormReport(r));

			for (JSONObject w : objects(o.getJSONArray("Warnings")))
			{
				Warning warning = new Warning();
				warning.type = w.getString("Type");
				warning.ring = ring(w.getJSONArray("Ring"));
				date.warnings.add(warning);
			}

			state.hailDates.add(date);
		}

		for (JSONObject o : objects(seed.getJSONArray("markers")))
		{
			Marker marker = new Marker();
			marker.id = o.getLong("ReconMarker_id");
			marker.lat = o.getDouble("Lat");
			marker.lng = o.getDouble("Long");
			marker.street = o.getString("Street");
			marker.city = o.getString("City");
			marker.state = o.getString("State");
			marker.zip = o.getString("ZipCode");
			marker.statusId = o.getLong("ReconMarkerStatus_id");
			marker.createdBy = o.getLong("CreatedBy");
			marker.assignedTo = o.isNull("AssignedTo") ? null : o.getLong("AssignedTo");
			marker.fileDate = o.isNull("FileDate") ? null : time(o.getString("FileDate"));
			marker.created = time(o.getString("Created"));
			marker.comments = o.getString("Comments");
			marker.monitoredSize = o.has("MonitoredSize") ? o.getDouble("MonitoredSize") : null;
			marker.source = "Seed";

			JSONArray tags = o.getJSONArray("Tags");
			for (int i = 0; i < tags.length(); i++)
				marker.tags.add(tags.getLong(i));

			for (JSONObject f : objects(o.getJSONArray("CustomFields")))
				marker.customFields.put(f.getInt("CustomField_ord"), f.getString("Value"));

			for (JSONObject c : objects(o.getJSONArray("Contacts")))
			{
				Contact contact = new Contact();
				contact.id = c.getLong("ReconMarkerContact_id");
				contact.primary = c.getBoolean("IsPrimary");
				contact.name = c.getString("CustomerName");
				contact.phone = c.getString("PhoneNumber");
				contact.mobile = c.getString("MobileNumber");
				contact.email = c.getString("Email");
				contact.memo = c.getString("Memo");
				marker.contacts.add(contact);
			}

			for (JSONObject n : objects(o.getJSONArray("Notes")))
			{
				Note note = new Note();
				note.id = n.getLong("ReconMarkerNote_id");
				note.userId = n.getLong("User_id");
				note.created = time(n.getString("Created"));
				note.statusId = n.has("ReconMarkerStatus_id") ? n.getLong("ReconMarkerStatus_id") : null;
				note.contactAttempt = n.optBoolean("ContactAttempt", false);
				note.systemNote = n.optBoolean("SystemNote", false);
				note.note = n.getString("Note");

				if (n.has("FollowUp"))
				{
					JSONObject f = n.getJSONObject("FollowUp");
					note.followUp = new FollowUp();
					note.followUp.userId = f.getLong("User_id");
					note.followUp.date = time(f.getString("Date"));
					note.followUp.hasNoTime = f.getBoolean("HasNoTime");
					note.followUp.duration = f.isNull("Duration") ? null : f.getInt("Duration");
				}

				marker.notes.add(note);
			}

			for (JSONObject r : objects(o.getJSONArray("Reports")))
			{
				Report report = new Report();
				report.reportToken = r.getString("ReportToken");
				report.markerId = marker.id;
				report.created = time(r.getString("Created"));
				report.legacy = r.getBoolean("IsLegacyReport");
				marker.reports.add(report);
			}

			state.markers.put(marker.id, marker);
		}

		for (JSONObject o : objects(seed.getJSONArray("cannedResponses")))
		{
			CannedResponse canned = new CannedResponse();
			canned.id = o.getLong("ReconMarkerNote_id");
			canned.statusId = o.getLong("ReconMarkerStatus_id");
			canned.contactAttempt = o.getBoolean("ContactAttempt");
			canned.note = o.getString("Note");
			state.cannedResponses.add(canned);
		}

		for (JSONObject o : objects(seed.getJSONArray("alerts")))
		{
			Alert alert = new Alert();
			alert.id = o.getLong("UserAlert_id");
			alert.userId = o.getLong("User_id");
			alert.createdLocal = time(o.getString("CreatedLocal"));
			alert.type = o.getInt("AlertType");
			alert.message = o.getString("Message");
			alert.lat = o.isNull("Lat") ? null : o.getDouble("Lat");
			alert.lng = o.isNull("Long") ? null : o.getDouble("Long");
			alert.fileDate = o.isNull("FileDate") ? null : time(o.getString("FileDate"));
			state.alerts.add(alert);
		}

		return state;
	}

	private static List<JSONObject> objects(JSONArray array) throws JSONException
	{
		List<JSONObject> list = new ArrayList<>();

		for (int i = 0; i < array.length(); i++)
			list.add(array.getJSONObject(i));

		return list;
	}

	private static List<double[]> ring(JSONArray points) throws JSONException
	{
		List<double[]> ring = new ArrayList<>();

		for (int i = 0; i < points.length(); i++)
			ring.add(new double[] { points.getJSONArray(i).getDouble(0), points.getJSONArray(i).getDouble(1) });

		return ring;
	}

	private static StormReport stormReport(JSONObject o) throws JSONException
	{
		StormReport report = new StormReport();
		report.lat = o.getDouble("Lat");
		report.lng = o.getDouble("Long");
		report.size = o.has("Size") ? o.getDouble("Size") : null;
		report.speed = o.has("Speed") ? o.getInt("Speed") : null;
		report.time = time(o.getString("Time"));
		report.location = o.getString("Location");
		report.comments = o.getString("Comments");
		return report;
	}

	/** "yyyy-MM-dd" (00:00 UTC), "yyyy-MM-ddTHH:mm:ssZ", or "yyyy-MM-ddTHH:mm:ss" read as UTC. */
	static long time(String text)
	{
		if (text.length() == 10)
			return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();

		if (text.endsWith("Z"))
			return Instant.parse(text).toEpochMilli();

		return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli();
	}
}
