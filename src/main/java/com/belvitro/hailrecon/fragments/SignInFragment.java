/*
 * Shows a sign-in form whose two inputs are backed by the "email_address" and "password"
 * preferences. The sign-in and forgot-password Runnables read those preferences back and post them
 * to the API. Sign-in runs an AsyncTask on the thread pool: doInBackground turns the trimmed
 * server reply into null or an Exception, and onPostExecute then either finishes the activity
 * after clearing the password and setting a reload flag, or shows a dialog. The Done key on the
 * password field runs the same sign-in Runnable as the Sign In button.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.views.ExceptionView;

public class SignInFragment extends SupportAsyncFragment
{
  @Override
  public Context getContext()
  {
    return SupportTheme.make(super.getContext(),
      SupportColors.get("white"),
      SupportColors.get("material dark"),
      SupportColors.get("orange"));
  }

  /**
   * Holds the password row that list_view.add returns, so the Done-key listener can be attached to
   * its input at the end of onCreateView.
   */
  SupportListItemView password;

  @Override
  public View onCreateView()
  {
    try
    {
      final SupportListView list_view = new SupportListView(getContext());

      // The Runnables below never read this view; they read only the "email_address" preference,
      // so whatever this row stores is what gets posted.
      list_view.add(
        new SupportListItemView(getContext())
        .setStringPreference(
          "email_address",
          InputType.TYPE_CLASS_TEXT |
          InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        .setSubtitle(
          "E-mail Address"));

      // ##################################################################################

      password =
        list_view.add(
          new SupportListItemView(getContext())
          .setStringPreferenceHidden(
            "password")
          .setSubtitle(
            "Password"));

      // ##################################################################################

      final Runnable sign_in = new Runnable()
      {
        @Override
        public void run()
        {
          // The loading message is set before the task starts and is removed first thing in
          // onPostExecute, whatever the outcome.
          getSupportActivity().setLoadingMessage("Signing in");
          new AsyncTask<Void, Void, Exception>()
          {
            // Set to true at the start of every background run, and cleared only by the "failure"
            // and "inactive" replies. It decides whether dismissing the error dialog still
            // finishes the activity.
            boolean allow;

            @Override
            public Exception doInBackground(Void... nothing)
            {
              try
              {
                allow = true;

                // Posts the stored session token, e-mail address and password. The reply is
                // trimmed so that surrounding whitespace cannot break the exact string comparisons
                // below.
                String response = HailRecon.post(

                  HailRecon.getAPILocation() +
                    "mobile2g/SignIn",

                  new String[][]
                  {
                    { "Token",    HailRecon.getString("session_token", "") },
                    { "Email",    HailRecon.getString("email_address", "") },
                    { "Password", HailRecon.getString("password", "") },
                  }).trim();

                // Each known reply becomes an Exception whose message is shown in a dialog, and
                // any other reply counts as success. For example, "pendinginvitation" leaves allow
                // true, so closing its dialog still finishes the activity just as success does.
                if (response.equals("failure"))
                {
                  allow = false;

                  HailRecon.log("Entered an incorrect password.");
                  throw new Exception("The Email address and Password entered does not match a valid account.");
                }

                else
                if (response.equals("inactive"))
                {
                  allow = false;

                  HailRecon.log("Subscription is inactive (expect a call).");
                  throw new Exception("Your subscription is inactive and needs to be renewed. Please contact Stormline @ (555) 010-0199.");
                }

                else
                if (response.equals("pendinginvitation"))
                {
                  HailRecon.log("Has a pending invitation.");
                  throw new Exception("You have a pending invitation to an account - check your email for an invitation from Stormline and follow its instructions.");
                }

                else
                if (response.equals("nomapaccess"))
                {
                  throw new Exception("You've successfully signed in, but you haven't been assigned any maps. Check with your account administrator for map access.");
                }

                HailRecon.log("Signed in successfully.");

                // A null result is how onPostExecute tells success from failure.
                return null;
              }

              catch (Exception oops)
              {
                // Exceptions thrown by post itself also end up here with allow still true, so
                // dismissing their dialog finishes the activity as well.
                return oops;
              }
            }

            @Override
            public void onPostExecute(Exception oops)
            {
              getSupportActivity().removeLoadingMessage();

              // Session expiry is checked before the result, so an expired session shows the
              // expiry dialog even when the task returned an error.
              if (!HailRecon.stillSignedIn())
              {
                ((HailRecon)HailRecon.getInstance())
                  .showSessionExpiredDialog(
                    getContext()
                    );
              }

              else
              if (oops != null)
              {
                getSupportActivity().showDialog(
                  oops.getMessage(),
                  new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      // allow is read only when the dialog action runs, after doInBackground has
                      // finished setting it.
                      if (allow)
                      {
                        HailRecon.setString("password", "");
                        getSupportActivity().finish();
                        HailRecon.setString("impact_dates", "");
                        HailRecon.setBoolean("needs_reload", true);
                      }
                    }
                  });
              }

              else
              {
                // On success the stored password and "impact_dates" are cleared and "needs_reload"
                // is set, as on the dialog path, and then the app also registers for push
                // notifications.
                HailRecon.setString("password", "");
                getSupportActivity().finish();
                HailRecon.setString("impact_dates", "");
                HailRecon.setBoolean("needs_reload", true);
                HailRecon.registerForPushNotifications();
              }
            }
          }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      };

      // ##################################################################################

      final Runnable forgot_password = new Runnable()
      {
        @Override
        public void run()
        {
          // Checks the stored preference, not the view. An empty e-mail address shows a dialog and
          // posts nothing.
          if (HailRecon.getString("email_address", "").length() < 1)
          {
            getSupportActivity().showDialog(
              "Please type your e-mail address before tapping Forgot Password.");

            return;
          }

          // No loading message is shown for this request, and the server's reply is ignored: only
          // a thrown exception counts as failure.
          new AsyncTask<Void, Void, Exception>()
          {
            @Override
            protected Exception doInBackground(Void... nothing)
            {
              try
              {
                HailRecon.post(

                  HailRecon.getAPILocation() +
                    "mobile2g/ForgotPassword",

                  new String[][]
                  {
                    { "Token",   HailRecon.getString("session_token", "") },
                    { "Email",   HailRecon.getString("email_address", "") }
                  });
              }

              catch (Exception oops)
              {
                return oops;
              }

              return null;
            }

            @Override
            protected void onPostExecute(Exception oops)
            {
              if (oops != null)
              {
                // The error is sent through ExceptionView before the fixed reset-problem message
                // is shown.
                new ExceptionView(getSupportActivity(), oops).send()
                  .showDialog(
                    "There was a problem with the password reset functionality.");
              }

              else
              {
                getSupportActivity().showDialog(
                  "Please check your e-mail inbox for further instructions on how to reset your password.");
              }
            }
          }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      };

      // ##################################################################################

      list_view.add(
        new SupportListItemView(getContext())
        .addChoice(
          "Forgot Password",
          forgot_password)
        .addChoice(
          "Sign In",
          SupportColors.get("orange"),
          sign_in));

      // ##################################################################################

      getSupportActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Posted with runOnUiThread so the focus change runs on the UI thread, whichever thread
          // builds this view.
          list_view.focusOnFirstEmptyInput();
        }
      });

      password.getFocusableEditText()
      .setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent ev)
        {
          // Only the Done action starts sign-in. Returning false leaves the event unconsumed, so
          // the default Done handling still runs.
          if (actionId == EditorInfo.IME_ACTION_DONE)
            sign_in.run();

          return false;
        }
      });

      return list_view;
    }

    catch (Exception oops)
    {
      // When the session is no longer valid, the exception is replaced by a fixed session-expired
      // message before it is sent and shown.
      if (!HailRecon.stillSignedIn())
        oops = new Exception("Your session has expired. Please log back in.");

      return new ExceptionView(getSupportActivity(), oops).send();
    }
  }
};
