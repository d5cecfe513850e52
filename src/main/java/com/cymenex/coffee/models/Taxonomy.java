/*
 * Loads a taxonomy of canned message options from a JSON asset and exposes it as a tree of Node
 * objects built on demand from JSON arrays rather than stored. Each Node keeps its parent, its
 * option array, and an accumulated message. In that message, <tag> placeholders are filled one
 * child at a time by the text chosen, and tag-only options are expanded from the shared
 * substitutions object. A Path of child indexes lets a position be found again from a fresh root
 * through getNodeAtPath. Leaf nodes can start an addition subtree over the message list, and Node
 * and UserBehaviorStats write their state into a JSONObject of analytics properties.
 */
package com.cymenex.coffee.models;

import android.content.Context;
import android.content.res.AssetManager;

import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.utils.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Taxonomy {
    /**
     * Folder display name that marks user-defined entries: a node is user-defined when it or any
     * ancestor shows exactly this name.
     */
    private static final String USER_FOLDER_NAME = "SHORTCUTS";

    /**
     * Process-wide instance created by init; it stays null, and getTaxonomy returns null, until
     * init has run.
     */
    private static Taxonomy sharedTaxonomy;
    private static boolean ALWAYS_USE_LOCAL_TAXONOMY = false;

    public static String QUESTION_TAG = "Question";
    public static String STATEMENT_TAG = "Statement";

    /**
     * Matches the first lowercase tag such as <time>; only the letters a-z count, so <Time> or
     * <time2> stays plain text. Its pattern string is also reused as a regex in the replaceFirst
     * and replaceAll calls below.
     */
    private static Pattern tagPattern = Pattern.compile("<([a-z]+)>");

    private int version = 0;
    private String taxonomyName = "(null)";
    private String approachName = "(null)";
    private JSONObject resourcesJson;
    /**
     * Maps a tag name to the JSON array of options that stand in for it, used both to expand
     * tag-only options and to give tagged nodes their children.
     */
    private JSONObject substitutions;
    private JSONArray messages;
    private JSONArray replies;
    /**
     * Options placed in front of the message list in a subtree made by createAdditionsNode.
     */
    private JSONArray additions;
    private HashMap<String, String> resourceMap;
    /**
     * Assigned before parsing, so it holds the asset text even when the parse or a later required
     * key fails.
     */
    private String fullJson;

    public static void reloadUserDefinedMessages(Context c) {
        if(sharedTaxonomy != null) {
            sharedTaxonomy.insertQuickMessages(c);
            sharedTaxonomy.insertQuickReplies(c);
        }
    }

    private void insertQuickMessages(Context c) {
    }

    private void insertQuickReplies(Context c) {
    }

    /**
     * Creates the shared instance only once; later calls ignore their Context, so the asset is
     * read at most once per process.
     */
    public static void init(Context c) {
        if(sharedTaxonomy == null) {
            sharedTaxonomy = new Taxonomy(c, "taxonomy.json");
        }
    }

    /**
     * The Context is not used; returns null before init.
     */
    public static Taxonomy getTaxonomy(Context c) {
        return sharedTaxonomy;
    }

    /**
     * Builds a fresh, unshared instance from a separate asset on every call.
     */
    public static Taxonomy getTutorialTaxonomy(Context c){
        return new Taxonomy(c, "tutorial_taxonomy.json");
    }

    public JSONObject getResourcesJson() {
        return resourcesJson;
    }

    public String getFullJson() {
        return fullJson;
    }

    /**
     * Any failure is logged and swallowed: a missing asset, bad JSON, or a missing substitutions,
     * messages, replies or additions key, because getJSONObject and getJSONArray throw. Fields are
     * assigned in order, so those after the failing step keep their defaults and a partly built
     * instance is returned.
     */
    private Taxonomy(Context applicationContext, String taxonomyFileName) {
        try {
            AssetManager am = applicationContext.getAssets();
            JSONObject taxObj = new JSONObject(fullJson = Strings.toString(am.open(taxonomyFileName), "{}"));

            substitutions = taxObj.getJSONObject("substitutions");
            messages = taxObj.getJSONArray("messages");
            replies = taxObj.getJSONArray("replies");
            additions = taxObj.getJSONArray("additions");
            // resources is optional: optJSONObject yields null when it is absent, unlike the
            // required keys above.
            resourcesJson = taxObj.optJSONObject("resources");

            version = taxObj.optInt("version", 0);
            taxonomyName = taxObj.optString("taxonomyName", "(null)");
            approachName = taxObj.optString("approachName", "(null)");

            insertQuickMessages(applicationContext);
            insertQuickReplies(applicationContext);

            JSONObject commonProperties = new JSONObject();
            commonProperties.put("Taxonomy", taxonomyName);
            commonProperties.put("Taxonomy Approach", approachName);

        } catch(Exception ex) {
            AWException.log(ex);
        }
    }

    /**
     * Position in the message or reply tree, held as the list of child indexes from the root; it
     * is serializable so it can be stored and resolved again with getNodeAtPath.
     */
    public static class Path implements Serializable {
        public Type messageType;
        public ArrayList<Integer> path;

        public Path(Type type) {
            messageType = type;
            path = new ArrayList<Integer>();
        }

        /**
         * Copies the parent's index list before appending, so extending a child path never changes
         * the parent; e.g. parent [2] with index 0 gives [2, 0].
         */
        public Path(Path parent, int indexInParent) {
            messageType = parent.messageType;
            path = new ArrayList<Integer>(parent.path);
            path.add(indexInParent);
        }

        public enum Type {
            Message,
            Reply,
        }
    }

    /**
     * Returns a new array whose first element is {userFolderName: [user entries]}, followed by
     * every base element except single-key objects already named userFolderName. Calling it again
     * therefore replaces the folder instead of stacking copies. E.g. base ["A", {"SHORTCUTS":
     * ["old"]}, {"F": []}] with ["hi"] gives [{"SHORTCUTS": ["hi"]}, "A", {"F": []}].
     */
    private JSONArray insertUserDefinedMessages(Context c, String userFolderName, JSONArray baseJsonArray, ArrayList<String> userDefined) {
        JSONArray arr = new JSONArray();

        if (userDefined != null && userDefined.size() > 0) {
            JSONArray userMessages = new JSONArray();
            for (String msg: userDefined) {
                userMessages.put(msg);
            }
            try {
                JSONObject userFolder = new JSONObject();
                userFolder.put(userFolderName, userMessages);
                arr.put(0, userFolder);

                // Copy over everything that isn't a USER_FOLDER_NAME node
                for (int i = 0; i < baseJsonArray.length(); i++) {
                    Object obj = baseJsonArray.get(i);
                    if (obj instanceof JSONObject) {
                        JSONObject objAsJson = (JSONObject)obj;

                        if ((objAsJson.length() == 1) && (userFolderName.equals(objAsJson.names().getString(0)))) {
                            continue;
                        }
                    }

                    arr.put(baseJsonArray.get(i));
                }
            } catch (JSONException ex) {
                AWException.log(ex);
            }
        } else {
            // With no user entries the base array itself is returned, not a copy.
            arr = baseJsonArray;
        }

        return arr;
    }

    /**
     * Rebuilds from a fresh root and follows the indexes in order; reply paths resolve against the
     * replies array with no quick replies in front.
     */
    public Node getNodeAtPath(Path p) {
        Node curNode = p.messageType.equals(Path.Type.Message) ? getRootMessages() : getRootReplies(new ArrayList<String>());
        for(Integer index : p.path) {
            try {
                curNode = curNode.getChildren().get(index);
            } catch(Exception ex) {
                AWException.log(ex);
                break;
            }
        }

        return curNode;
    }

    public ArrayList<String> getResourceUris() {
        ArrayList<String> rv = new ArrayList<>();

        try {
            Iterator<String> iter = resourcesJson.keys();

            // The first key is read without hasNext, so empty resources throw on that first next()
            // and the catch returns the empty list; a null resourcesJson ends the same way.
            for(String key = iter.next(); key != null; key = iter.hasNext() ? iter.next() : null) {
                rv.add(resourcesJson.getString(key));
            }
        } catch(Exception ex) {
            AWException.log(ex);
        }

        return rv;
    }


    /**
     * Walks the whole tree depth-first, building every child along the way, and logs each leaf's
     * accumulated text and debug path.
     */
    private void debugNodes(Node root) {
        String accum = root.getAccumulated();
        if(accum == null) accum = "<null>";

        if(root.isLeaf() == false) {
            List<Node> cn = root.getChildren();

            for(Node n : cn) {
                debugNodes(n);
            }
        } else {
            AWLog.d("Leaf node " + accum + " (path:'" + root.getDebugPath() + "')");
        }
    }

    /**
     * Each call builds a new root over messages with null accumulated text and an empty path and
     * display, so each child's text starts from the option itself.
     */
    public Node getRootMessages() {
        return new Node(Taxonomy.this, null, messages, null, null, "", "");
    }

    public Node getRootReplies(ArrayList<String> quickReplies) {

        Node rv = new Node(Taxonomy.this, null, replies, null, null, "", "");
        rv.prependOptions(quickReplies);
        return rv;
    }

    /**
     * A position in the tree. options holds the child entries (strings or single-key folder
     * objects) and is null exactly for leaves; accumulated is the message built so far, whose
     * first remaining tag is what the next child fills.
     */
    public class Node {
        private transient Taxonomy taxonomy;
        private JSONArray options;
        private String baseMessage;
        /**
         * Set by callers through setListIndex and only reported in analytics; -1 until set.
         */
        private int listIndex = -1;
        private String accumulated;
        private String debugPath;
        private String display;
        private String optionsAsString;
        private Node parent;

        public void setListIndex(int listIndex) {
            this.listIndex = listIndex;
        }

        public Node(Taxonomy taxonomy, Node parent, JSONArray options, String baseMessage, String accumulated, String debugPath, String display) {
            this.taxonomy = taxonomy;
            this.options = options;
            this.baseMessage = baseMessage;
            this.accumulated = accumulated;
            this.debugPath = debugPath;
            this.display = display;
            this.parent = parent;

            inflateSubstitutions();
        }

        /**
         * Replaces each string option that starts with '<', ends with '>' and contains a tag by
         * every entry of that tag's substitution array, keeping order; other entries are copied
         * unchanged. E.g. ["Hi", "<drink>"] with drink: ["tea", "coffee"] becomes ["Hi", "tea",
         * "coffee"]. Only the first tag found names the substitution, substituted entries are not
         * expanded again, and a tag missing from substitutions throws, which drops that option.
         */
        private void inflateSubstitutions() {
            if(options == null) return;

            JSONArray newOptions = new JSONArray();

            for(int i = 0; i < options.length(); i++) {
                try {
                    Object o = options.get(i);
                    if (o instanceof String) {
                        String str = (String) o;
                        Matcher m = tagPattern.matcher(str);
                        boolean mayHaveInlineTag = m.find() && str.startsWith("<") && str.endsWith(">");

                        if (mayHaveInlineTag) {
                            String tagName = m.group(1);

                            JSONArray expansionOptions = substitutions.getJSONArray(tagName);
                            for (int j = 0; j < expansionOptions.length(); j++) {
                                // Replace the tag with every one of its substitutions
                                newOptions.put(newOptions.length(), expansionOptions.get(j));
                            }
                        } else {
                            newOptions.put(newOptions.length(), str);
                        }

                    } else {
                        newOptions.put(newOptions.length(), o);
                    }
                } catch(JSONException e) {
                    AWException.log(e);
                }
            }

            options = newOptions;
        }

        /**
         * True when some ancestor is a leaf, which holds for nodes in a subtree made by
         * createAdditionsNode on a leaf.
         */
        public boolean isAddition() {
            Node it = parent;
            while (it != null) {
                if (it.isLeaf()) {
                    return true;
                }
                it = it.parent;
            }
            return false;
        }

        public boolean isLeaf() {
            return options == null;
        }

        public boolean isRoot() {
            return parent == null;
        }

        /**
         * The root is 0 and its children are 1.
         */
        public int depthInTree() {
            int count = 0;
            Node n = parent;
            while (n != null) {
                count++;
                n = n.parent;
            }
            return count;
        }

        /**
         * Checks this node and every ancestor for the user folder name, so everything inside that
         * folder counts.
         */
        public boolean isUserDefined() {
            Node n = this;

            while (n != null) {
                if (USER_FOLDER_NAME.equals(n.display)) {
                    return true;
                }
                n = n.parent;
            }
            return false;
        }

        public String getDisplay() {
            // For a tagged node, fills its first tag with the first child's display, recursing
            // through tagged children; e.g. "in <time>" whose first option is "5 minutes" shows
            // "in 5 minutes". Each call rebuilds the children list, twice here.
            return isDotDotDotNode() && getChildren().size() > 0 ? display.replaceFirst(tagPattern.pattern(), getChildren().get(0).getDisplay()) : display;
        }

        public String getDisplayWithoutChildren() {
            // Drops only the first tag; e.g. "in <time>" becomes "in ".
            return display.replaceFirst(tagPattern.pattern(), "");
        }

        public String getReplaceablePart() {
            // The text getDisplay puts in place of the tag; null for untagged nodes or a tag with
            // no options.
            return isDotDotDotNode() && options.length() > 0 ? getChildren().get(0).getDisplay() : null;
        }

        /**
         * Folders and the root qualify: they have options but no tag in their display, while
         * tagged nodes with options do not.
         */
        public boolean isCategory() {
            Matcher m = tagPattern.matcher(display);
            return !isLeaf() && !m.find();
        }

        public String getCategoryIconUri() {
            try {
                // Looks the display name up as a key in resources; optString gives an empty string
                // for a missing key, and a null resources object lands in the catch and yields
                // null.
                return display != null ? taxonomy.getResourcesJson().optString(display) : null;
            } catch(Exception e) {
                AWException.log(e);
            }

            return null;
        }

        public String getAccumulated() {
            return accumulated;
        }

        public String getDebugPath() {
            return debugPath;
        }

        public String getPath() {
            // Below the root, debugPath always begins with '/', since each child appends "/" plus
            // its name to its parent's; the root's empty path makes substring(1) throw. E.g.
            // "/Late/in <time>" gives "Late/in ...".
            return debugPath.replaceAll(tagPattern.pattern(), "...").substring(1);
        }

        /** Gets the "folder portion" of the location of this node. Used for
         * analytics.
         * @return The debug path of the parent of the leaf or "..." node closest
         * to the root, or an empty string if there is none.
         */
        public String getBaseMessageFolders() {
            // Find the leaf or "..." node closest to the root
            Node it = this;
            // The loop stops before the root and keeps overwriting leaf, so the last match is the
            // one nearest the root. E.g. for /Late/in <time>/5 minutes, it is the "in <time>" node
            // and the result is "/Late".
            Node leaf = null;
            while (it.parent != null) {
                if (it.isLeaf() || it.isDotDotDotNode()) {
                    leaf = it;
                }
                it = it.parent;
            }
            if (leaf != null && leaf.parent != null) {
                return leaf.parent.getDebugPath();
            }
            return "";
        }

        public String getAdditionFolders() {
            // Collect the folders above this node, up to the message the addition was made to
            Node it = parent;
            // Stops at the node whose parent is a leaf (the "+" root of the addition), leaving it
            // and everything above out; tagged nodes are skipped, and folders come out root-first,
            // each followed by '/'. E.g. leaf → "+" → "Food" → "<x> please" → this gives "Food/".
            ArrayList<Node> folders = new ArrayList<>();
            while (it != null && it.parent != null && !it.parent.isLeaf()) {
                if (!it.isDotDotDotNode()) {
                    folders.add(it);
                }
                it = it.parent;
            }

            String ret = "";
            for (int i = folders.size() - 1; i >= 0; i--) {
                ret += folders.get(i).getDisplay() + "/";
            }
            return ret;
        }

        private String getLastCategoryName() {
            String ret = "<none>";

            Node it = this;
            while (it.parent != null) {
                if (!it.isLeaf() && !it.isDotDotDotNode()) {
                    ret = it.getDisplay();
                    break;
                }
                it = it.parent;
            }

            return ret;
        }

        private String getRootCategoryName() {
            // Same walk without the break, so the match nearest the root wins.
            String ret = "<none>";

            Node it = this;
            while (it.parent != null) {
                if (!it.isLeaf() && !it.isDotDotDotNode()) {
                    ret = it.getDisplay();
                }
                it = it.parent;
            }

            return ret;
        }

        public boolean isDotDotDotNode() {
            Matcher m = tagPattern.matcher(display);
            return m.find();
        }

        public boolean hasDotDotDotInPath() {
            Node it = this;
            while (it != null) {
                if (it.isDotDotDotNode()) return true;
                it = it.parent;
            }
            return false;
        }

        private String getAdditionMessage() {
            // baseMessage is non-null only inside an addition subtree, where accumulated holds
            // just the added text.
            return baseMessage == null ? null : accumulated;
        }

        /**
         * Counts leaf ancestors, that is, how many additions are stacked above this node.
         */
        private int getNumAdditions() {
            int numAdditions = 0;
            Node it = parent;
            while (it != null) {
                if (it.isLeaf()) numAdditions++;
                it = it.parent;
            }
            return numAdditions;
        }

        /**
         * Like getRootCategoryName, but stops before crossing into the leaf the addition was made
         * to, so only categories inside the innermost addition count.
         */
        private String getAdditionRootCategoryName() {
            String ret = "<none>";

            Node it = this;
            while (it.parent != null && !it.parent.isLeaf()) {
                if (!it.isLeaf() && !it.isDotDotDotNode()) {
                    ret = it.getDisplay();
                }
                it = it.parent;
            }

            return ret;
        }

        private String getMessageWithoutAddition() {
            // Outside an addition the accumulated text is the message; inside one it is the base
            // message the addition was made to.
            return baseMessage == null ? accumulated : baseMessage;
        }

        public String getFullMessage() {
            String ret;
            // E.g. baseMessage "On my way" and accumulated "see you soon" give "On my way. see you
            // soon"; a base already ending in '.', '?', ':' or ',' gets no period.
            if (baseMessage != null) {
                // end the base message with a period unless it already ends with punctuation
                String punctuatedMessage = baseMessage;
                if (!punctuatedMessage.endsWith(".")
                        && !punctuatedMessage.endsWith("?")
                        && !punctuatedMessage.endsWith(":")
                        && !punctuatedMessage.endsWith(",")) {
                    punctuatedMessage = punctuatedMessage + ".";
                }

                ret = punctuatedMessage + " " + accumulated;
            } else {
                ret = accumulated;
            }
            return ret;
        }

        public void storeAnalyticsProperties(JSONObject into) throws JSONException {
            // taxonomyName, approachName and version come from the enclosing Taxonomy instance,
            // not the taxonomy field. Addition keys are written only for additions, and message
            // keys only for leaves.
            boolean hasAddition = isAddition();

            into.put("Tax Taxonomy Name", taxonomyName);
            into.put("Tax Approach Name", approachName);
            into.put("Tax Is ... Node", isDotDotDotNode());
            into.put("Tax Path Contains ...", hasDotDotDotInPath());
            into.put("Tax Version", version);
            into.put("Tax Path", getDebugPath());
            into.put("Tax Folders", getBaseMessageFolders());
            into.put("Tax Node Name", getDisplay());
            into.put("Tax User Defined Node", isUserDefined());
            into.put("Tax Is Root Node", isRoot());
            into.put("Tax Node Depth In Tree", depthInTree());

            into.put("Tax Root Category", getRootCategoryName());
            into.put("Tax Category", getLastCategoryName());
            into.put("Tax Has Addition", hasAddition);
            into.put("Tax List Index", listIndex);
            into.put("Tax Num Additions", getNumAdditions());
            if (hasAddition) {
                into.put("Tax Addition Folders", getAdditionFolders());
                into.put("Tax Addition Root Category", getAdditionRootCategoryName());
            }
            if (isLeaf()) {
                if (hasAddition) {
                    into.put("Tax Addition Message", getAdditionMessage());
                }
                into.put("Tax Message", getMessageWithoutAddition());
                into.put("Tax Full Message", getFullMessage());
            }
        }

        /**
         * Builds the child for one option, filling the first tag in the parent's accumulated text
         * with the option; e.g. accum "in <time>" and "5 minutes" gives "in 5 minutes". Under the
         * root, where accum is null, the option text itself starts the message. A string with a
         * tag becomes a non-leaf whose options are that tag's substitutions, and baseMessage is
         * passed down so additions keep their base.
         */
        private Node createNode(String accum, Object o) throws JSONException {
            if(o instanceof String) {
                String leafData = (String)o;
                String newAccum = leafData;
                if(accum != null)
                    newAccum = accum.replaceFirst(tagPattern.pattern(), leafData);

                Matcher m = tagPattern.matcher(leafData);
                if(m.find()) {
                    String tagName = m.group(1);
                    return new Node(taxonomy, this, substitutions.getJSONArray(tagName), baseMessage, newAccum, debugPath + "/" + leafData, leafData);
                } else {
                    return new Node(taxonomy, this, null, baseMessage, newAccum, debugPath + "/" + leafData, leafData);
                }
            } else if(o instanceof JSONObject) {
                JSONObject jo = (JSONObject)o;
                // A folder object is read by its first key only, whose array becomes the children.
                String folderName = jo.keys().next();

                // Plain folders pass the accumulator down unchanged
                String folderAccum = accum;
                Matcher m = tagPattern.matcher(folderName);
                if(m.find()) {
                    // Tagged folders become part of the accumulator
                    folderAccum = folderName;
                    if(accum != null)
                        folderAccum = accum.replaceFirst(tagPattern.pattern(), folderName);
                }

                // Tagged folders take part in the message text, while plain folders only group
                // options.
                return new Node(taxonomy, this, jo.getJSONArray(folderName), baseMessage, folderAccum, debugPath + "/" + folderName, folderName);
            } else throw new JSONException("Malformed taxonomy file");
        }

        /**
         * Builds new Node objects on every call, so node identity is not kept across calls. It
         * needs a non-leaf, since options is null on a leaf and the NullPointerException is not
         * caught here. A JSON error, such as a tag with no substitutions, returns the children
         * built so far.
         */
        public List<Node> getChildren() {
            List<Node> rv = new ArrayList<>(options.length());
            try {
                for (int i = 0; i < options.length(); i++) {
                    Object o = options.get(i);
                    rv.add(createNode(accumulated, o));
                }
            } catch(JSONException ex) {
                AWException.log(ex);
            }

            return rv;
        }

        /**
         * Finds the first option whose string, or folder key, equals s and builds only that child;
         * returns null if none matches or an entry is neither a string nor an object.
         */
        public Node getChild(String s) {
            Node rv = null;

            try {
                for (int i = 0; i < options.length(); i++) {
                    if (options.get(i) instanceof String) {
                        String str = (String) options.get(i);
                        if (str.equals(s)) {
                            rv = createNode(accumulated, str);
                            break;
                        }
                    }
                    else if (options.get(i) instanceof JSONObject) {
                        JSONObject jo = (JSONObject) options.get(i);
                        String folderName = jo.keys().next();
                        if (folderName.equals(s)) {
                            rv = createNode(accumulated, options.get(i));
                            break;
                        }
                    }
                    else {
                        throw new JSONException("Malformed taxonomy file");
                    }
                }
            } catch(JSONException ex) {
                AWException.log(ex);
            }
            return rv;
        }

        /**
         * Puts the given strings before the existing options, duplicates included, and expects a
         * non-leaf. inflateSubstitutions has already run, so tag-only entries added here are not
         * split into their substitutions.
         */
        public void prependOptions(ArrayList<String> quickReplies) {
            if(quickReplies == null || quickReplies.size() <= 0) return;

            JSONArray newArr = new JSONArray();

            for(String s : quickReplies) {
                newArr.put(s);
            }

            for(int i = 0; i < options.length(); i++) {
                try {
                    newArr.put(options.get(i));
                } catch (JSONException e) {
                    AWException.log(e);
                }
            }

            options = newArr;
        }

        /**
         * Same as above for a JSON array, whose entries may also be folder objects.
         */
        public void prependOptions(JSONArray quickReplies) {
            if(quickReplies == null || quickReplies.length() <= 0) return;

            JSONArray newArr = new JSONArray();

            for(int i = 0; i < quickReplies.length(); i++) {
                try {
                    newArr.put(quickReplies.get(i));
                } catch (JSONException e) {
                    AWException.log(e);
                }
            }

            for(int i = 0; i < options.length(); i++) {
                try {
                    newArr.put(options.get(i));
                } catch (JSONException e) {
                    AWException.log(e);
                }
            }

            options = newArr;
        }

        public Node createAdditionsNode() {
            // Starts an addition: a new subtree over the whole message list, parented to this
            // node, with this node's full message as baseMessage. Its accumulated text is null so
            // the added text starts fresh, the additions come before the messages, and its path
            // continues with "/+".
            Node rv = new Node(taxonomy, this, Taxonomy.this.messages, getFullMessage(), null, debugPath + "/" + "+", "+");
            rv.prependOptions(taxonomy.additions);
            return rv;
        }
    }

    /**
     * Counters and flags for one session, filled in by callers and turned into analytics
     * properties; each instance gets a new random UUID as uniqueId.
     */
    public static class UserBehaviorStats {
        public boolean sentMessage = false;
        public boolean openedOnPhone = false;
        public int numTaxonomyNodesVisited = 0;
        public int numMessageConfirmationViews = 0;
        public int appLaunchCount = 0;
        public String uniqueId = "null";
        public long contactId = 0;
        public boolean firstLaunchEver = false;
        public boolean reply = false;
        public boolean isShortcut = false;
        public boolean fromDictation = false;
        public boolean tutorialRun = false;
        public boolean isFavoriteContact = false;
        public int numContacts = 0;
        public String message = null;
        public String messageType = null;

        public UserBehaviorStats(boolean isReply, boolean isFirstLaunchEver, int numContacts) {
            this.firstLaunchEver = isFirstLaunchEver;
            this.reply = isReply;
            this.numContacts = numContacts;
            uniqueId = UUID.randomUUID().toString();
        }

        public JSONObject createJsonObject(Node optionalNode) {
            JSONObject ret = new JSONObject();
            try {
                // Any failure is logged and the properties written so far are returned.
                storeAnalyticsProperties(ret, optionalNode);
            } catch (Exception ex) {
                AWException.log(ex);
            }
            return ret;
        }

        public void storeAnalyticsProperties(JSONObject into, Node optionalNode) throws JSONException {
            // The first-launch flag is stored under a key chosen by reply.
            into.put(reply ? "Tax First Reply Launch" : "Tax First Send Launch", firstLaunchEver);
            into.put("Tax App Launch Count", appLaunchCount);
            into.put("Tax Unique ID", uniqueId);
            into.put("Tax Reply", reply);
            into.put("Tax Contact ID", contactId);
            into.put("Tax Is Shortcut", isShortcut);
            into.put("Tax Favorite Contact", isFavoriteContact);
            into.put("Tax From Dictation", fromDictation);
            into.put("Tax Sent Message", sentMessage);
            into.put("Tax Opened On Phone", openedOnPhone);
            into.put("Tax Nodes Visited", numTaxonomyNodesVisited);
            into.put("Tax Confirmation Views", numMessageConfirmationViews);
            into.put("Tax Num Contacts", numContacts);
            into.put("Tutorial Run", tutorialRun);
            // Shortcut takes precedence over dictation; otherwise the source is the taxonomy.
            String messageSource = "Taxonomy";
            if (isShortcut) {
                messageSource = "Shortcut";
            } else if (fromDictation) {
                messageSource = "Dictation";
            }

            into.put("Message Source", messageSource);
            if (message != null) {
                into.put("Tax Message", message);
            }
            if (messageType != null) {
                into.put("Tax Message Type", messageType);
            }
            // Node properties are written last, so on a leaf its "Tax Message" replaces the one
            // from message.
            if (optionalNode != null) {
                optionalNode.storeAnalyticsProperties(into);
            }
        }
    }
}
