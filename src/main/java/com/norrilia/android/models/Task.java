/*
 * Holds one task or checklist node as a serializable record, including its checklist-run answer
 * fields, sharing lists, media and tag ids, reminder settings and importance and status codes.
 * Tasks form a tree through the `subtasks` list and the `parent` reference. The depth-first
 * navigation (`next`, `prev`) and `countRunTasks` walk that tree, so both links must be set
 * consistently before they are used. Several list fields have paired string forms that join or
 * split on bare commas, so a list can round-trip through a single text value.
 */
package com.norrilia.android.models;

import com.norrilia.android.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Task implements Serializable {

    public static final String ANSWER_CHECK = "x";
    public static final String QTYPE_CHOICE = "choice";
    public static final int    QTYPE_CHOICE_ENUM = 2;
    public static final String QTYPE_CHECK = "check";
    public static final int    QTYPE_CHECKLIST_ENUM = 0;
    public static final int    QTYPE_CHECK_ENUM = 1;

    public final static String REPEAT_NONE_KEY = "none";
    public final static String REPEAT_DAILY_KEY = "daily";
    public final static String REPEAT_WEEKLY_KEY = "weekly";
    public final static String REPEAT_MONTHLY_KEY = "monthly";
    public final static String REPEAT_ANNUALLY_KEY = "annually";

    /**
     * Lists all five repeat keys. `hasRepeatReminder` accepts every entry except the none key.
     */
    public static final String[] REPEAT_OPTIONS = {REPEAT_NONE_KEY, REPEAT_DAILY_KEY, REPEAT_WEEKLY_KEY, REPEAT_MONTHLY_KEY, REPEAT_ANNUALLY_KEY};

    public final static int UNLIMITED_LEVELS = -1;

    public final static long INVALID_TIMESTAMP = -1;
    public final static long INVALID_TASK_ID = -1;
    public final static int INVALID_TASK_POSITION = -1;
    /**
     * `isOpen` is false for a deleted task. `setCompleted(false)` turns any status, deleted
     * included, back to open.
     */
    public final static int STATUS_COMPLETED = 1;
    public final static int STATUS_DELETED = -1;
    public final static int STATUS_OPEN = 0;

    /**
     * `isImportant` is true only for exactly 10, so NORMAL (5) does not count as important.
     * `setImportant(false)` stores LOW rather than NORMAL.
     */
    public final static int Importance_LOW = 0;
    public final static int Importance_HIGH = 10;
    public final static int Importance_NORMAL = 5;

    private long id;
    private String extId;
    private String name;
    private String excerpt;
    private String picture;
    private String originalId;
    private String url;
    private int publicUsersCount = 0;
    private int publicTasksCount = 0;
    private boolean mobileFriendly = false;
    private String expertUrl;
    private String expertName;
    private String shareCode;
    private int status = STATUS_OPEN;
    private int importance = Importance_LOW;
    private int isPublic = 0;
    private int position = 0;
    /**
     * A value of 0 (the field default) makes `isChecklist` return true, so a freshly built task
     * counts as a top-level checklist.
     */
    private long parentId;
    private long ownerId;
    private long topId;
    private String notes = "";
    String originalJson = null;
    private String dueDate;
    private String dueDateTime;
    private String reminderType = null;
    private String reminderWhen = null;
    /**
     * Boxed and null until set. INVALID_TIMESTAMP is not applied as a default.
     */
    private Long timestamp;
    private String tips = null;
    private Original original;
    /**
     * Kept separately from the `subtasks` list. `hasSubtasks` reads this count while `hasChildren`
     * reads the list, so the two can disagree.
     */
    private int subtasksCount = 0;
    private List<String> mediaIds = new ArrayList<>();
    private List<String> tags = new ArrayList<>();
    private List<Task> subtasks = new ArrayList<>();
    /**
     * Stays null until it is set or until `getOrderedSubTasksSize` creates an empty list.
     */
    private List<Task> orderedSubTasks = null;
    private long assignedTo;
    private String assignedToAvatar;

    // ---------- Checklist Run properties

    String teamId;
    int listOrder;
    /**
     * A null value makes `isRunnable` return false. Any non-null string counts, whether or not it
     * matches a QTYPE constant.
     */
    String qType;
    String qMeta;
    String aValue;
    String aNotes;
    String responder;
    Long answered;

    /**
     * Not transient, so serializing one node also serializes its ancestors, and through their
     * `subtasks` lists the rest of the tree.
     */
    private Task parent = null;
    private int level = 0;
    private String lang = null;

    /**
     * Starts as a LinkedList. The string setters replace it with an ArrayList.
     */
    private List<Long> shareAccountIds = new LinkedList<>();
    private List<Long> shareContactIds = new LinkedList<>();

    private boolean sync = true;


    public Task() {
    }

    /**
     * Copies only name, id, expert URL, ext id, picture and the two public counts. Everything else
     * keeps its field default: open status, empty lists, no parent and no subtasks.
     */
    public Task(Task other) {
        setName(other.getName());
        setId(other.getId());
        setExpertUrl(other.getExpertUrl());
        setExtId(other.getExtId());
        setPicture(other.getPicture());
        setPublicTasksCount(other.getPublicTasksCount());
        setPublicUsersCount(other.getPublicUsersCount());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public Original getOriginal() {
        return original;
    }

    public void setOriginal(Original original) {
        this.original = original;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExpertName() {
        return expertName;
    }

    public void setExpertName(String expertName) {
        this.expertName = expertName;
    }

    public String getExpertUrl() {
        return expertUrl;
    }

    public void setExpertUrl(String expertUrl) {
        this.expertUrl = expertUrl;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public String getShareCode() {
        return shareCode;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getTopId() {
        return topId;
    }

    public void setTopId(long topId) {
        this.topId = topId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isCompleted() {
        return getStatus() == STATUS_COMPLETED;
    }

    public boolean isOpen() {
        return getStatus() == STATUS_OPEN;
    }

    public void setCompleted(boolean isCompleted) {
        if (isCompleted) {
            status = STATUS_COMPLETED;
        } else {
            status = STATUS_OPEN;
        }
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setDeleted() {
        status = STATUS_DELETED;
    }

    public int isPublic() {
        return isPublic;
    }

    public void setPublic(int aPublic) {
        isPublic = aPublic;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Notes default to an empty string, so this stays false until non-empty notes are set.
     */
    public boolean hasNotes() {
        return !StringUtils.isEmpty(notes);
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getDueDateTime() {
        return dueDateTime;
    }

    public void setDueDateTime(String dueDateTime) {
        this.dueDateTime = dueDateTime;
    }

    public String getReminderType() {
        return reminderType;
    }

    public void setReminderType(String reminderType) {
        this.reminderType = reminderType;
    }

    public String getReminderWhen() {
        return reminderWhen;
    }

    public void setReminderWhen(String reminderWhen) {
        this.reminderWhen = reminderWhen;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public int getListOrder() {
        return listOrder;
    }

    public void setListOrder(int listOrder) {
        this.listOrder = listOrder;
    }

    public String getQType() {
        return qType;
    }

    public void setQType(String qType) {
        this.qType = qType;
    }

    public String getQMeta() {
        return qMeta;
    }

    public void setQMeta(String qMeta) {
        this.qMeta = qMeta;
    }

    public String getAValue() {
        return aValue;
    }

    public void setAValue(String aValue) {
        this.aValue = aValue;
    }

    public String getANotes() {
        return aNotes;
    }

    public void setANotes(String aNotes) {
        this.aNotes = aNotes;
    }

    public String getResponder() {
        return responder;
    }

    public void setResponder(String responder) {
        this.responder = responder;
    }

    public Long getAnswered() {
        return answered;
    }

    public void setAnswered(Long answered) {
        this.answered = answered;
    }

    /**
     * Joins the ids with a bare comma and no spaces, e.g. ["a","b"] gives "a,b". A null or empty
     * list gives "".
     */
    public String getCommaSeparatedMediaIds() {
        StringBuilder commaSeparatedMediaIds = new StringBuilder("");
        if (mediaIds != null) {
            for (int i = 0; i < mediaIds.size(); i++) {
                if (i == 0) {
                    commaSeparatedMediaIds.append(mediaIds.get(i));
                } else {
                    commaSeparatedMediaIds.append(",");
                    commaSeparatedMediaIds.append(mediaIds.get(i));
                }
            }
        }
        return commaSeparatedMediaIds.toString();
    }

    /**
     * A null or blank input leaves the current list untouched rather than clearing it. Parts are
     * not trimmed, so "a, b" yields " b". Empty parts in the middle are kept, so "a,,b" gives
     * three ids.
     */
    public void setMediaIds(String commaSeparatedMediaIds) {
        if (commaSeparatedMediaIds != null && commaSeparatedMediaIds.trim().length() > 0) {
            String[] mediaIdsArray = commaSeparatedMediaIds.split(",");
            ArrayList<String> ids = new ArrayList<>();
            Collections.addAll(ids, mediaIdsArray);

            // `String.split` drops trailing empty strings, so an input such as ",," produces an
            // empty array. This check then leaves the list unchanged.
            if(ids.size() > 0){
                setMediaIds(ids);
            }
        }
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public List<String> getMediaIds() {
        return mediaIds;
    }

    /**
     * Stores the given list reference as is, so later changes by the caller show through.
     */
    public void setMediaIds(List<String> mediaIds) {
        this.mediaIds = mediaIds;
    }

    public boolean hasAttachments() {
        return mediaIds != null && mediaIds.size() > 0;
    }

    public String getCommaSeparatedTags() {
        StringBuilder commaSeparatedTags = new StringBuilder("");
        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                if (i == 0) {
                    commaSeparatedTags.append(tags.get(i));
                } else {
                    commaSeparatedTags.append(",");
                    commaSeparatedTags.append(tags.get(i));
                }

            }

        }
        return commaSeparatedTags.toString();
    }

    /**
     * Only null is skipped. An empty string splits into one empty element, giving the list [""].
     * `getCommaSeparatedTags` then returns "" again, so the round trip holds.
     */
    public void setTags(String commaSeparatedTags) {
        if(commaSeparatedTags != null){
            String[] tagsArray = commaSeparatedTags.split(",");
            ArrayList<String> tagsList = new ArrayList<>();
            Collections.addAll(tagsList, tagsArray);
            setTags(tagsList);

        }
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public List<Task> getSubTasks() {
        return subtasks;
    }

    public void setSubtasks(List<Task> subTasks) {
        this.subtasks = subTasks;
    }

    /**
     * @return the stored number of subtasks
     */
    public int getSubtasksCount() {
        return subtasksCount;
    }

    public boolean hasSubtasks() {
        return getSubtasksCount() > 0;
    }

    public void setSubtasksCount(int count) {
        this.subtasksCount = count;
    }

    /**
     * Merges both share lists through a HashSet, so an id present in both (as `share` can produce)
     * appears once. The output order follows HashSet iteration, not insertion. Unlike the other
     * getters, this requires both lists to be non-null, because the HashSet copy constructor
     * rejects null.
     */
    public String getCommaSeparatedShareAccountContactIds() {
        StringBuilder commaSeparatedIds = new StringBuilder("");

        Set<Long> comb = new HashSet<>(shareAccountIds);
        comb.addAll(shareContactIds);

        boolean first = true;
        for (Long id : comb) {
            if(first) {
                commaSeparatedIds.append(id);
                first = false;
            } else {
                commaSeparatedIds.append(",");
                commaSeparatedIds.append(id);
            }

        }
        return commaSeparatedIds.toString();
    }

    public String getCommaSeparatedShareAccountIds() {
        StringBuilder commaSeparatedIds = new StringBuilder("");
        if (shareAccountIds != null) {
            for (int i = 0; i < shareAccountIds.size(); i++) {
                if (i == 0) {
                    commaSeparatedIds.append(shareAccountIds.get(i));
                } else {
                    commaSeparatedIds.append(",");
                    commaSeparatedIds.append(shareAccountIds.get(i));
                }

            }

        }
        return commaSeparatedIds.toString();
    }

    /**
     * Null or "" clears the list to a new empty ArrayList, unlike the media setter. Each part goes
     * through `Long.parseLong`, which throws NumberFormatException on spaces or empty middle parts
     * ("1, 2" or "1,,2"). A trailing comma as in "1,2," still parses, because split drops the
     * empty tail.
     */
    public void setShareAccountIds(String commaSeparatedShareAccountIds) {
        List<Long> idsList = new ArrayList<>();
        if(commaSeparatedShareAccountIds != null && !"".equals(commaSeparatedShareAccountIds)) {
            String[] shareAccountIdsArray = commaSeparatedShareAccountIds.split(",");

            for (String sId : shareAccountIdsArray) {
                idsList.add(Long.parseLong(sId));
            }
        }
        setShareAccountIds(idsList);
    }

    public List<Long> getShareAccountIds() {
        return shareAccountIds;
    }

    public void setShareAccountIds(List<Long> shareAccountIds) {
        this.shareAccountIds = shareAccountIds;
    }

    public String getCommaSeparatedShareContactIds() {
        StringBuilder commaSeparatedIds = new StringBuilder("");
        if (shareContactIds != null) {
            for (int i = 0; i < shareContactIds.size(); i++) {
                if (i == 0) {
                    commaSeparatedIds.append(shareContactIds.get(i));
                } else {
                    commaSeparatedIds.append(",");
                    commaSeparatedIds.append(shareContactIds.get(i));
                }

            }

        }
        return commaSeparatedIds.toString();
    }

    /**
     * Follows the same parsing and clearing rules as `setShareAccountIds(String)`.
     */
    public void setShareContactIds(String commaSeparatedShareContactIds) {
        List<Long> shareIdsList = new ArrayList<>();
        if(commaSeparatedShareContactIds != null && !"".equals(commaSeparatedShareContactIds)) {
            String[] shareContactIdsArray = commaSeparatedShareContactIds.split(",");

            for (String sId : shareContactIdsArray) {
                shareIdsList.add(Long.parseLong(sId));
            }
        }
        setShareContactIds(shareIdsList);
    }

    public List<Long> getShareContactIds() {
        return shareContactIds;
    }

    public void setShareContactIds(List<Long> shareContactIds) {
        this.shareContactIds = shareContactIds;
    }

    public long getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(long assignedTo) {
        this.assignedTo = assignedTo;
    }

    public String getAssignedToAvatar() {
        return assignedToAvatar;
    }

    public void setAssignedToAvatar(String assignedToAvatar) {
        this.assignedToAvatar = assignedToAvatar;
    }

    public boolean isImportant() {
        return getImportance() == Importance_HIGH;
    }

    public void setImportant(boolean isImportant) {
        if (isImportant) {
            setImportance(Importance_HIGH);
        }
        else {
            setImportance(Importance_LOW);
        }
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }

    public int getPublicUsersCount() {
        return publicUsersCount;
    }

    public void setPublicUsersCount(int publicUsersCount) {
        this.publicUsersCount = publicUsersCount;
    }

    public int getPublicTasksCount() {
        return publicTasksCount;
    }

    public void setPublicTasksCount(int publicTasksCount) {
        this.publicTasksCount = publicTasksCount;
    }

    public boolean isMobileFriendly() {
        return mobileFriendly;
    }

    public void setMobileFriendly(boolean mobileFriendly) {
        this.mobileFriendly = mobileFriendly;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public List<Task> getOrderedSubTasks() {
        return orderedSubTasks;
    }

    public void setOrderedSubTasks(List<Task> orderedSubTasks) {
        this.orderedSubTasks = orderedSubTasks;
    }

    public Task getParent() {
        return parent;
    }

    public void setParent(Task parent) {
        this.parent = parent;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // A null name prints the container form. Subtasks print through `List.toString`, which
        // calls this method on each child, so the whole subtree is printed. The parent is not
        // printed, so the recursion only goes downward.
        return name == null?("Task Container:" + subtasks):(status+":"+ name + ":" + id + ":" + extId + ":pos:" + position + ":parentId:" + parentId + ":subtasks:" + subtasks);
    }

    /**
     * Checks only `dueDate`, never `dueDateTime`. `DateFormat.parse(String)` needs only a leading
     * match and the format is lenient by default, so trailing text after a yyyy-MM-dd prefix, or a
     * rolled-over month such as 13, still counts. Any parse exception is swallowed and yields
     * false.
     */
    public boolean hasDueDateReminder() {
        String dueDate = getDueDate();
        if (!StringUtils.isEmpty(dueDate)) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                f.parse(dueDate);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The reminder type must be one of the four repeating keys, and `reminderWhen` must be
     * non-null. Its content is not checked.
     */
    public boolean hasRepeatReminder() {
        String type = getReminderType();
        return ((REPEAT_DAILY_KEY.equals(type) || REPEAT_WEEKLY_KEY.equals(type) || REPEAT_MONTHLY_KEY.equals(type) || REPEAT_ANNUALLY_KEY.equals(type)) && getReminderWhen() != null);
    }

    public boolean hasReminder() {
        return hasRepeatReminder()|| hasDueDateReminder();
    }

    public boolean hasContacts() {
        return (shareContactIds != null && shareContactIds.size() > 0) || (shareAccountIds != null && shareAccountIds.size() > 0);
    }

    /**
     * Tries the account list first and falls back to the contact list only when the id was not
     * found there. A null list counts as "not found". The comparison goes through `Long.equals`,
     * so it is by value.
     */
    public boolean hasContact(final Long contactId) {
        boolean result = false;
        if (shareAccountIds != null) {
            result = shareAccountIds.contains(contactId);
        }
        return result?true:(shareContactIds == null)?false:shareContactIds.contains(contactId);
    }


    /**
     * Has a side effect: when the ordered list is null, it creates an empty one, so
     * `getOrderedSubTasks` returns non-null afterwards.
     */
    public int getOrderedSubTasksSize() {
        int i;
        if(orderedSubTasks == null){
            orderedSubTasks = new ArrayList<>();
            i = 0;
        }else {
            i = orderedSubTasks.size();
        }

        return i;
    }

    public int getSubTasksSize() {
        return subtasks == null?0:subtasks.size();
    }

    /**
     * An index outside 0..size-1, or a null list, returns null instead of throwing.
     */
    public Task getSubTaskAtPosition(int position) {
        Task result = null;
        if(subtasks != null){
            if ((position < subtasks.size()) && (position >= 0)) {
                result = subtasks.get(position);
            }
        }

        return result;
    }

    /**
     * Always adds the contact's id to the contact list, creating that list when it is null. It
     * also adds the same contact id, not the ext account id, to the account list when the contact
     * has a non-empty ext account id. Duplicates are not checked, so sharing twice adds the id
     * twice.
     */
    public boolean share(Contact contact) {
        boolean result = false;
        if(contact != null){
            if(shareContactIds == null){
                shareContactIds = new ArrayList<>();
            }
            shareContactIds.add(contact.getId());
            if (!StringUtils.isEmpty(contact.getExtAccountId())) {
                getShareAccountIds().add(contact.getId());
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns true when at least one list dropped a matching id. The account-list removal is the
     * first operand of the `&&`, so it always runs, even after the contact-list removal has
     * already succeeded.
     */
    public boolean unShare(final Contact contact) {
        boolean success = false;
        if (contact != null) {
            success = getShareContactIds().remove(contact.getId());
            if (!getShareAccountIds().remove(contact.getId()) && !success) {
                success = false;
            }
            else {
                success = true;
            }
        }
        return success;
    }

    // Removes media id from the list.
    public boolean removeMedia(String extId) {
        // Short-circuits to false on a null list or a null id before attempting removal.
        return mediaIds != null && extId != null && mediaIds.remove(extId);
    }

    public boolean isChecklist(){
        return parentId == 0;
    }

    public boolean hasChildren(){
        return subtasks != null && subtasks.size() > 0;
    }

    /**
     * Looks only at contact ids, whereas `hasContacts` also counts account ids.
     */
    public boolean isShared() {
        return shareContactIds != null && shareContactIds.size() > 0;
    }

    /**
     * Searches direct children only, not grandchildren, and returns the first one whose name
     * matches.
     */
    public Task getSubTask(String name) {
        if(subtasks != null){
            for (Task subtask : subtasks) {
                if (StringUtils.equals(subtask.getName(), name)) {
                    return subtask;
                }
            }
        }
        return null;
    }

    // Depth-first traversal: next leaf task in the tree
    public Task next() {
        if(hasChildren()){
            return subtasks.get(0).nextIncludingSelf();
        }else {
            return parent == null?null:parent.getNextSibling(this);
        }
    }

    /**
     * Locates the child by id, so siblings must have distinct ids. The first sibling with a
     * matching id is taken as the current position. When the child is last, the search climbs to
     * this node's own parent.
     */
    private Task getNextSibling(Task child) {
        Task task = null;
        if(hasChildren()){
            boolean gotIt = false;
            for (Task sibling : subtasks) {
                if (gotIt) {
                    return sibling.nextIncludingSelf();
                }
                if (sibling.getId() == child.getId()) {
                    gotIt = true;
                }
            }
            task = (parent == null)?null:parent.getNextSibling(this);
        }
        return task;
    }

    /**
     * Follows first children down to the first leaf of this subtree. A leaf returns itself.
     */
    private Task nextIncludingSelf() {
        return hasChildren()?subtasks.get(0).nextIncludingSelf():this;
    }

    /**
     * Unlike `next`, this never descends into the current node's own children. Using the tree from
     * `next`: A2 gives A1, A1 gives null because A is R's first child, and B gives A2.
     */
    public Task prev() {
        return parent == null?null:parent.prevSibling(this);
    }

    /**
     * Scans siblings from the end. The sibling just before the matched child yields its last leaf.
     * If the child is first, the search moves up a level.
     */
    private Task prevSibling(Task child) {
        Task task = null;
        if(hasChildren()){
            boolean gotIt = false;
            for (int i = subtasks.size() - 1; i >= 0; i--) {
                Task sibling = subtasks.get(i);
                if (gotIt) {
                    return sibling.prevIncludingSelf();
                }
                if (sibling.getId() == child.getId()) {
                    gotIt = true;
                }
            }
            task = (parent == null)?null:parent.prevSibling(this);
        }else {
            task = (parent == null)?null:parent.prevSibling(this);
        }
        return task;
    }

    /**
     * Follows last children down to the last leaf of this subtree. A leaf returns itself.
     */
    private Task prevIncludingSelf() {
        return hasChildren()?getSubTaskAtPosition(subtasks.size() - 1).prevIncludingSelf():this;
    }

    /**
     * Counts leaves through the `subtasks` list and ignores `subtasksCount`. A childless task
     * counts as 1, even a root. For the tree used in `next`, R gives 2 from A plus 1 from B, so 3.
     */
    public int countRunTasks() {
        int count;
        if(!hasChildren()){
            count = 1;
        }else{
            count = 0;
            for (Task child : subtasks) {
                count += child.countRunTasks();
            }
        }
        return count;
    }

    public boolean isRunnable() {
        return qType != null;
    }
}
