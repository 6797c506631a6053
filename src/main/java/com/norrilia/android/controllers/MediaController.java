package com.norrilia.android.controllers;

import android.content.Context;
import android.net.Uri;

import com.norrilia.android.DAO.MediaDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.commands.media.Delete;
import com.norrilia.android.api.commands.media.Upload;
import com.norrilia.android.api.parsers.MediaParser;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.utils.UploadAttachmentAsync;

import java.io.File;

/**
 * Keeps local Media rows and each task's comma-separated list of media ext ids in step, and queues
 * the matching API commands on the sync manager.
 */
public class MediaController {
	Context context;
	MediaDAO mediaDAO;
	SyncManager syncManager;
	TaskDAO taskDAO;

	public MediaController(Context context) {
		super();
		this.context = context;
		this.mediaDAO = new MediaDAO();
		this.syncManager = new SyncManager(context);
		this.taskDAO = new TaskDAO();
	}

	public Media getById(long id) {
		return mediaDAO.load(id);
	}

	public Media getByExtId(String extId) {
		return mediaDAO.loadExt(extId);
	}

	/**
	 * Always fetches from the API by ext id; the local store is not read.
	 */
	public Media getOrLoadLocally(Media media) {
			return loadFromAPI(media.getExtId());
	}

	private boolean isFileExists(String path) {
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Returns null when the command fails or throws, when parsing fails, or when the parsed media
	 * has an empty access URL.
	 */
	public Media loadFromAPI(String extId) {
		// Execute API command to fetch the media details
		com.norrilia.android.api.commands.media.Media cmd = new com.norrilia.android.api.commands.media.Media(
				extId);
		Media result = null;
		try {
			boolean success = cmd.execute(context);
			if (!success) {
				return null;
			}
		} catch (Exception e) {
			return result;
		}

		MediaParser p = new MediaParser();
		try {
			result = p.parseMedia(cmd.getResult());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (StringUtils.isEmpty(result.getAccessURL()))
			result = null;

		return result;
	}

	public Media getRemotelyAndStoreLocally(String extId) {
		Media attachment = loadFromAPI(extId);
		if (attachment != null) {
			attachment = mediaDAO.insert(attachment);
		} else
			attachment = null;

		return attachment;
	}

	/**
	 * Delete attachment association with the task, first it will be removed
	 * locally and calling the API to propagate the change on the web
	 */
	public boolean remove(Task task, long localAttachmentId) {
		boolean result = false;

		Media attachment = mediaDAO.load(localAttachmentId);
		if (attachment != null) {
			TaskDAO taskDAO = new TaskDAO();
			Task t = taskDAO.load(task.getId());
			if (t != null) {
				// Only ext ids are kept in the task's media list, so media without one leaves the
				// list as it was.
				if (!StringUtils.isEmpty(attachment.getExtId()))
					t.getMediaIds().remove(attachment.getExtId());

				String extIds = t.getCommaSeparatedMediaIds();
				boolean updateTaskExtIdsLocallyResult = taskDAO.updateMedias(
						t.getId(), extIds);

				// If local update wasn't properly done, then no point in
				// trying to issue an update
				if (updateTaskExtIdsLocallyResult) {

					// Remove Media locally
					mediaDAO.delete(localAttachmentId);

					// Sync previous update to the Task
					com.norrilia.android.api.commands.task.Media mediaCmd = new com.norrilia.android.api.commands.task.Media(
							t.getId(), extIds);
					// The task's media list update is queued ahead of the delete command for the
					// attachment.
					syncManager.add(mediaCmd);

					// Now add the new command to delete the attachment
					Delete deleteCmd = new Delete(attachment.getExtId());
					syncManager.add(deleteCmd);
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Always returns true, whether or not a local row existed.
	 */
	public boolean removeExt(String extMediaId) {
		Media attachment = mediaDAO.loadExt(extMediaId);

		if (attachment != null)
			mediaDAO.delete(attachment.getId());

		return true;
	}

	/**
	 * Uploads right away rather than through the sync queue, then stores the returned media and
	 * adds its ext id to the task; returns null if the file name, task, upload, parsing, insert or
	 * task update fails.
	 */
	public Media uploadMedia(UploadAttachmentAsync uploadAttachmentAsync,
			String fileURI, long taskId) {
		// Get filename from fileURI
		String filename = getFilename(fileURI);
		Task task = taskDAO.load(taskId);

		Media insertedAttachment = null;
		
		if (filename != null && task != null) {
			// Upload
			Upload cmd = new Upload(fileURI, filename, null,
					uploadAttachmentAsync);

			boolean success = cmd.execute(context);
			if (!success)
				insertedAttachment = null;
			else {
				// Successfully uploaded, then insert locally
				Media a = null;
				MediaParser p = new MediaParser();
				try {
					a = p.parseMedia(cmd.getResult());
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				insertedAttachment = mediaDAO.insert(a);

				// Null or an id of 0 means the DAO did not assign a row.
				if (insertedAttachment == null || insertedAttachment.getId() == 0) {
					// Error inserting attachment
					insertedAttachment = null;
				} else {
					// Add the reference to the task
					task.getMediaIds().add(insertedAttachment.getExtId());
					boolean updateTaskExtIdsLocallyResult = taskDAO
							.updateMedias(task.getId(),
									task.getCommaSeparatedMediaIds());
					if (!updateTaskExtIdsLocallyResult)
						insertedAttachment = null;
					else {
						// Sync update to the task
						com.norrilia.android.api.commands.task.Media mediaCmd = new com.norrilia.android.api.commands.task.Media(
								task.getId(),
								task.getCommaSeparatedMediaIds());
						// Only the task's media list change is queued, since the upload has
						// already reached the server.
						syncManager.add(mediaCmd);
					}
				}
				
			}
		}

		return insertedAttachment;
	}

	public boolean uploadMediaExt(String extMediaId, String filename,
			int filesize, String localFileUri) {
		Media media = new Media();
		media.setExtId(extMediaId);
		media.setFilename(filename);
		media.setSize(filesize);
		// The local file URI is kept in the caption field.
		media.setCaption(localFileUri);

		Media res = mediaDAO.insert(media);
		
		return res != null;
	}
	/**
	 * Updates the existing row for this ext id, or inserts a new one when none is stored.
	 */
	public boolean reUploadMediaExt(String extMediaId, String filename, int filesize, String loc) {
		
		Media currentMedia = mediaDAO.loadExt(extMediaId);
		
		if (null == currentMedia) {
			// No media found for extId
			currentMedia = new Media();
		}
		
		Media media = currentMedia;
		
		media.setExtId(extMediaId);
		media.setFilename(filename);
		media.setSize(filesize);
		media.setCaption(loc);

		Media res;
		
		// An id of 0 marks media not yet stored locally.
		if (media.getId() == 0L) {
			// Not stored locally yet, insert it
			res = mediaDAO.insert(media);
			return res != null;
		}
		
		
		return mediaDAO.update(media);
	}

	private String getFilename(String fileURI) {
		// For example ".../docs/report.pdf" gives "report.pdf"; a URI with no path segments gives
		// null, which stops the upload.
		return Uri.parse(fileURI).getLastPathSegment();
	}
}
