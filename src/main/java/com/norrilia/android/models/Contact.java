/*
 * Holds one contact: a local id, external contact and account ids, name, email, a status code from
 * the STATUS_ constants, an avatar and flags. getSmartAvatar builds a display avatar from the
 * stored avatar, or else from the initials of the name, or else from the initials of the email. It
 * caches that result, so later changes to those fields do not alter a value already computed.
 * Equality and hashCode both use only the id.
 */
package com.norrilia.android.models;

import android.util.Log;

import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.utils.StringUtils;

import java.io.Serializable;

public class Contact implements Serializable
{

	public static final int STATUS_INVALID = -1;

	public static final int STATUS_ACTIVE = 0;

	public static final int STATUS_PENDING = 1;

	public static final int STATUS_BLOCK = 2;	
	
	public static final long MYSELF = -1;
	
	private long id = 0;
	
	private String extContactId;
	
	private String extAccountId;
	
	private String name;
	
	private String email;

	/**
	 * New contacts start as pending, so isPending is true until setStatus changes it.
	 */
	private int status = STATUS_PENDING;
	
	private String avatar;
	
	private boolean inviter;

	private boolean isChecklistContact;	
	
	private String smartAvatar;
	
	private boolean isMerged = false;	
	
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}
	
	public String getExtContactId()
	{
		return extContactId;
	}

	public void setExtContactId(String extContactId)
	{
		this.extContactId = extContactId;
	}

	public String getExtAccountId()
	{
		return extAccountId;
	}

	public void setExtAccountId(String extAccountId)
	{
		this.extAccountId = extAccountId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public boolean isPending()
	{
		return this.status == STATUS_PENDING;
	}
	
	public boolean isActive()
	{
		return this.status == STATUS_ACTIVE;
	}
	
	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}	
	
	public String getAvatar()
	{
		return avatar;
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}

	public boolean isInviter()
	{
		return inviter;
	}

	public void setInviter(boolean inviter)
	{
		this.inviter = inviter;
	}

	public boolean isChecklistContact()
	{
		return isChecklistContact;
	}

	public void setChecklistContact(boolean isChecklistContact)
	{
		this.isChecklistContact = isChecklistContact;
	}

	public boolean isMerged()
	{
		return isMerged;
	}

	public void setMerged(boolean isMerged)
	{
		this.isMerged = isMerged;
	}
	
	/**
	 * The avatar is computed on the first call, stored in smartAvatar and returned unchanged after
	 * that. A name or email shorter than two characters is skipped, so a one-letter name falls
	 * through to the email.
	 */
	public String getSmartAvatar()
	{
		if (smartAvatar == null)
		{	
			if (avatar != null && !"".equals(avatar))
			{
				smartAvatar = avatar;
			} 
			else if (name != null && name.length() >= 2)
			{
				smartAvatar = getInitials(name);
			} 
			else if (email != null && email.length() >= 2)
			{
				smartAvatar = getInitials(email);
			}
			else 
			{
				// Reached when the avatar is empty and neither the name nor the email has two
				// characters. The message uses toString, and then a fixed placeholder is stored.
				ChecklistLogger.log(Log.ERROR, "Contact.getSmartAvatar", "Count not get contact smart avatar:" + this);
				smartAvatar = "AA";
			}
		}
		return smartAvatar;
	}	

	@Override
	public String toString()
	{
		// Returns email whenever StringUtils.isEmpty judges the name empty; email itself may be
		// null.
		return (StringUtils.isEmpty(name)) ? email : name;
	}
	
	/**
	 * Splits on single spaces and joins the first letter of the first two words, so "Ada Lovelace"
	 * gives "AL" and "Ada Byron King" gives "AB". A single word, or text under two characters,
	 * comes back unchanged. A leading space yields an empty first word, so substring throws; the
	 * error is logged and the original text is returned.
	 */
	public String getInitials(String text)
	{
		if (text != null && text.length() >= 2)
		{
			try
			{
				String split[] = text.split(" ");
				if (split.length > 1)
				{
					text = split[0].substring(0, 1) + split[1].substring(0, 1);
				}
			}
			catch (Exception e)
			{
				ChecklistLogger.log(Log.ERROR, "Contact.getInitials", text + ":"+ e.getMessage());
			}
		}
		return text;
	}
	
	@Override
	public boolean equals(Object object)
	{
		boolean sameSame = false;

		// Requires exactly the same class and then compares ids only, so two contacts still at the
		// default id 0 count as equal.
		if (object != null && getClass() == object.getClass())
		{
			Contact contact = (Contact) object;
			if (this.getId() == contact.getId())
				sameSame = true;
		}

		return sameSame;
	}	

	@Override
	public int hashCode()
	{
		// The id alone, as in equals.
		return (int) (id ^ (id >>> 32));
	}
	
}
