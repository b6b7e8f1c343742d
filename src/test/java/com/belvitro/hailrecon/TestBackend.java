package com.belvitro.hailrecon;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** The backend stand-in for one test, on the port that R.string.hailReconApiLocation names. */
public class TestBackend extends ExternalResource
{
	public BackendServer server;

	@Override
	protected void before() throws Exception
	{
		// A phone creates the manifest's content providers as the process starts; Robolectric
		// doesn't (TedPermission takes its context from its provider, for the push registration).
		Application app = RuntimeEnvironment.getApplication();
		// providers is null when the manifest declares none; this loop needs at least one.
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);

		server = BackendServer.start(BackendServer.DEFAULT_PORT);
	}

	@Override
	protected void after()
		{ server.stop(); }

	/** Opens a session and signs in through the app's own calls, storing what ReconActivity2 and SignInFragment store. */
	public void signIn(String email, String password) throws Exception
	{
		// The sign-in call needs a session token first; the session is established again
		// afterwards so the stored tokens, keys and active flag are the signed-in ones.
		establishSession();
		HailRecon.post(HailRecon.getAPILocation() + "mobile2g/SignIn", new String[][]
			{ { "Token", HailRecon.getString("session_token", "") }, { "Email", email }, { "Password", password } });
		HailRecon.setString("email_address", email);
		establishSession();
	}

	private void establishSession() throws Exception
	{
		// new JSONObject throws when the reply isn't a JSON object.
		JSONObject o = new JSONObject(HailRecon.post(HailRecon.getAPILocation() + "mobile2g/EstablishMobileSession", new String[][]
			{ { "VisitorToken", HailRecon.getString("visitor_token", "") }, { "Token", HailRecon.getString("session_token", "") } }));
		HailRecon.setString("visitor_token", o.getString("VisitorToken"));
		HailRecon.setString("session_token", o.getString("SessionToken"));
		// optString with a null default stores null when the reply has no key.
		HailRecon.setString("aws_key", o.optString("AwsKey", null));
		HailRecon.setString("aws_secret", o.optString("AwsSecret", null));
		// getString throws when SessionActive is missing; any value but "1" counts as inactive.
		HailRecon.setBoolean("active", "1".equals(o.getString("SessionActive")));
	}
}
