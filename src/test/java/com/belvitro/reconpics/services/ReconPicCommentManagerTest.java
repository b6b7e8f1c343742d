/*
 * Signs in to a test backend, creates a pic through the AddPhoto endpoint and loads the tags and
 * users that can be mentioned on it. It then saves a comment that mentions one tag and one user,
 * and waits for the asynchronous callback. Finally it reads the server's stored state to check the
 * pairs sent for that comment.
 */
package com.belvitro.reconpics.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.reconpics.models.ReconPicComment;
import com.belvitro.reconpics.models.ReconPicMentionable;
import com.belvitro.reconpics.models.ReconPicTagMention;
import com.belvitro.reconpics.models.ReconPicUserMention;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendState;

@RunWith(RobolectricTestRunner.class)
public class ReconPicCommentManagerTest
{
	/**
	 * Backs each test with a server whose recorded state is read at the end, so the assertion
	 * checks what was sent rather than what the client reports.
	 */
	@Rule
	public TestBackend backend = new TestBackend();

	// A #tag and an @user picked from AddNoteInfo's lists each send their id with the comment.
	@Test
	public void mentionsSendTheirPairsWithTheComment() throws Exception
	{
		backend.signIn("dana@flinthills.example", "hail-2026");
		// The session token is read from preferences, so signIn must run first. The ReconPic_id in
		// the response is the only link between this pic and the backend state searched below.
		String picId = new JSONObject(HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/AddPhoto", new String[][]
			{ { "Token", HailRecon.getString("session_token", "") }, { "ReconMarker_id", "" } })).getString("ReconPic_id");

		ReconPicCommentManager manager = ReconPicCommentManager.Companion.getInstance(RuntimeEnvironment.getApplication());
		// The load runs synchronously here. The pair's first list holds tag mentions and its
		// second holds user mentions.
		Pair<List<ReconPicTagMention>, List<ReconPicUserMention>> tagsAndUsers = manager.loadTagsAndUsersForReconPic(picId);
		ReconPicTagMention tag = tagsAndUsers.getFirst().get(0);
		// Index 1 needs at least two users on the backend and index 0 at least one tag, otherwise
		// get throws before anything is saved.
		ReconPicUserMention user = tagsAndUsers.getSecond().get(1);

		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<ReconPicComment[]> comments = new AtomicReference<>();
		AtomicReference<Error> error = new AtomicReference<>();
		List<ReconPicMentionable> mentions = Arrays.asList(tag, user);
		// The callback receives either the saved comments or an error. It returns null because the
		// callback type has a result value.
		manager.saveReconPicComment(picId, "Dented vents, see " + tag.getName() + " and " + user.getName(), mentions, (result, e) ->
		{
			comments.set(result);
			error.set(e);
			done.countDown();
			return null;
		});
		// The boolean result of await is ignored. On a timeout, comments stays null and the
		// assertNotNull below fails.
		done.await(20, TimeUnit.SECONDS);

		assertNull(error.get());
		assertNotNull(comments.get());
		// Ids are matched as strings because picId came back as text. The get throws if the server
		// holds no such pic.
		BackendState.Pic pic = backend.server.state().pics().stream().filter(p -> String.valueOf(p.id).equals(picId)).findFirst().get();
		// The pairs follow the order of the mentions list, tag first and then user, on the pic's
		// first note.
		assertEquals(Arrays.asList("Tag_id=" + tag.getId(), "User_id=" + user.getId()), pic.notes.get(0).mentions);
	}
}
