/*
 * Turns a stored command record (type name, id, object id, creation and processing dates, and the
 * extra string map) back into the matching Command subclass. One if/else chain compares the name
 * with exact, case-sensitive equals, and the first match builds its class through the
 * five-argument constructor, passing every argument on unchanged. A name that matches nothing is
 * logged and rejected, so a caller gets either a command or an IllegalArgumentException.
 */
package com.norrilia.android.api.commands;

import com.norrilia.android.api.commands.contact.Accept;
import com.norrilia.android.api.commands.contact.Decline;
import com.norrilia.android.api.commands.contact.Invite;
import com.norrilia.android.api.commands.contact.ListContacts;
import com.norrilia.android.api.commands.media.Delete;
import com.norrilia.android.api.commands.media.List;
import com.norrilia.android.api.commands.media.Upload;
import com.norrilia.android.api.commands.run.UpdateTask;
import com.norrilia.android.api.commands.task.ANotes;
import com.norrilia.android.api.commands.task.Add;
import com.norrilia.android.api.commands.task.Answer;
import com.norrilia.android.api.commands.task.Assign;
import com.norrilia.android.api.commands.task.Due;
import com.norrilia.android.api.commands.task.Importance;
import com.norrilia.android.api.commands.task.Media;
import com.norrilia.android.api.commands.task.Move;
import com.norrilia.android.api.commands.task.Name;
import com.norrilia.android.api.commands.task.Notes;
import com.norrilia.android.api.commands.task.RepeatReminder;
import com.norrilia.android.api.commands.task.Share;
import com.norrilia.android.api.commands.task.Status;
import com.norrilia.android.api.commands.task.UnShare;
import com.norrilia.android.api.commands.template.Customize;
import com.norrilia.android.api.commands.user.UpdateDelivery;
import com.norrilia.android.api.commands.user.UpdateField;
import com.norrilia.android.log.ChecklistLogger;

import java.util.Date;
import java.util.Map;

public class CommandFactory {

	/**
	 * The ext map reaches the chosen constructor as is, so the keys the caller supplies are the
	 * ones that command's execute later reads; a new command type needs a branch whose string
	 * equals the CommandClass it passes to its super constructor, or it cannot be rebuilt here.
	 */
	public static Command create(String command, long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) throws IllegalArgumentException
	{
		// Every branch below either assigns this or throws, which is what lets the final return
		// compile without an initial value.
		Command cInstance;
		
		// The literal sits on the left of equals, so a null name compares as false here instead of
		// throwing.
		if("Task.Add".equals(command)){
			cInstance = new Add(id, objectId, createdAt, processedAt, ext);
		}else{
		if("Task.Move".equals(command)){
			cInstance = new Move(id, objectId, createdAt, processedAt, ext);
		}else{
		if("Task.Assign".equals(command)){
			cInstance = new Assign(id, objectId, createdAt, processedAt, ext);
		}else{
		if("Task.Due".equals(command)){
			cInstance = new Due(id, objectId, createdAt, processedAt, ext);
		}else{
		if("Task.Importance".equals(command)){
			cInstance = new Importance(id, objectId, createdAt, processedAt, ext);
		}else{
		if("Task.Media".equals(command)){
			cInstance = new Media(id, objectId, createdAt, processedAt, ext);
		}else{
		// Matches on Upload's own constant ("Media.Upload"); the Accept, Decline, Invite and
		// Delete branches work the same way with their constants.
		if(Upload.CommandClass.equals(command)){
			cInstance = new Upload(id, objectId, createdAt, processedAt, ext);
		}else{
		if ("Task.Name".equals(command)){
			cInstance = new Name(id, objectId, createdAt, processedAt, ext);
		}else{
		if("Task.Notes".equals(command)){
			cInstance = new Notes(id, objectId, createdAt, processedAt, ext);
		}else{
		if("Task.ANotes".equals(command)) {
			cInstance = new ANotes(id, objectId, createdAt, processedAt, ext);
		}else{
		if ("Task.Answer".equals(command)) {
			cInstance = new Answer(id, objectId, createdAt, processedAt, ext);			
		}else{
		// The command string "Task.Reminder" builds the RepeatReminder class, so the string and
		// the class name differ.
		if("Task.Reminder".equals(command)){
			cInstance = new com.norrilia.android.api.commands.task.RepeatReminder(id, objectId, createdAt, processedAt, ext);
		}else{
		if("Task.Share".equals(command)){
			cInstance = new Share(id, objectId, createdAt, processedAt, ext);
		}else{
		if ("Task.UnShare".equals(command)){
			cInstance = new UnShare(id, objectId, createdAt, processedAt, ext);
		}else{
		if("Task.Status".equals(command)){
			cInstance = new Status(id, objectId, createdAt, processedAt, ext);
		}else{
		if (Accept.CommandClass.equals(command)){
			cInstance = new Accept(id, objectId, createdAt, processedAt, ext);
		}else{
		if (Decline.CommandClass.equals(command)){
			cInstance = new Decline(id, objectId, createdAt, processedAt, ext);
		}else	
		if (Invite.CommandClass.equals(command)){
			cInstance = new Invite(id, objectId, createdAt, processedAt, ext);
		}else{
		if ("Task.Assign".equals(command)){
			cInstance = new Assign(id, objectId, createdAt, processedAt, ext);
		}else{
		// Matching is case-sensitive, so only "Template.customize" with a lower-case c reaches
		// Customize; "Template.Customize" falls through to the error branch.
		if ("Template.customize".equals(command)){
			cInstance = new Customize(id, objectId, createdAt, processedAt, ext);
		}else{
		if ("User.UpdateField".equals(command)){
			cInstance = new UpdateField(id, objectId, createdAt, processedAt, ext);
		} else
		if(Delete.CommandClass.equals(command)){
			cInstance = new Delete(id, objectId, createdAt, processedAt, ext);
		}else
		if ("Media.Media".equals(command)){
			cInstance = new com.norrilia.android.api.commands.media.Media(id, objectId, createdAt, processedAt, ext);
		}else
		if("Media.List".equals(command)){
			cInstance = new List(id, objectId, createdAt, processedAt, ext);
		} else
		if("Contact.List".equals(command)){
			cInstance = new ListContacts(id, objectId, createdAt, processedAt, ext);
		} else
		if("Run.Add".equals(command)){
			cInstance = new com.norrilia.android.api.commands.run.Add(id, objectId, createdAt, processedAt, ext);
		} else
		if("Run.Delete".equals(command)){
			cInstance = new com.norrilia.android.api.commands.run.Delete(id, objectId, createdAt, processedAt, ext);
		} else
		if("Run.UpdateTask".equals(command)){
			cInstance = new UpdateTask(id, objectId, createdAt, processedAt, ext);
		}else
		if(UpdateDelivery.CommandClass.equals(command)){
			cInstance = new UpdateDelivery(id, objectId, createdAt, processedAt, ext);
		}else{
			// Reached only when no name matched; the same text is logged and thrown, e.g.
			// "Foo.Bar" gives "CommandFactory:create:could not find command:Foo.Bar:".
			ChecklistLogger.exception("CommandFactory:create:could not find command:"+command+":" , new Exception("CommandFactory:create:could not find command:"+command+":"));
			throw new IllegalArgumentException("CommandFactory:create:could not find command:"+command+":");			
		}
		}
		}
		}
		}
		}
		}
		}
		}
		}
		}
		}
		}}}}}}}}
		
		
		return cInstance;
	}

}
