/*
 * A node of a progress tree: status, message, start and end times, and children that are created
 * on first use. The static factories create a node and append it to a ProgressTracker buffer when
 * a tracker is given; the instance add methods attach nodes as children instead. start, fail, warn
 * and succeed move a node through its life and stamp the times. close turns a node that is still
 * open into SUCCESS, so try-with-resources completes nodes that were never finished.
 */
package de.zendalio;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

@ApiModel
public class ProgressNode implements AutoCloseable {
    public enum ProgressStatus {
        NOT_STARTED, IN_PROGRESS, SUCCESS, WARNING, FAILURE, UNKNOWN, INFO, HEADLINE;
    }

    private ProgressStatus status;
    private String type;
    private String description;
    private String message;
    private long startTime;
    private long endTime;
    /**
     * Null until the first child is attached; getChildren returns that null.
     */
    private CopyOnWriteArrayList<ProgressNode> children;

    // Only for Json
    @SuppressWarnings("unused")
    private ProgressNode() {}

    /**
     * New nodes start as UNKNOWN with an empty message and both times 0.
     */
    private ProgressNode(String type, String description) {
        this.status = ProgressStatus.UNKNOWN;
        this.type = type;
        this.description = description;
        this.message = "";
        this.startTime = 0;
        this.endTime = 0;
    }

    public static ProgressNode create(String description, ProgressTracker parent) {
        return createTyped(null, description, parent);
    }

    /**
     * With a null parent the node is attached nowhere and is only returned to the caller.
     */
    public static ProgressNode createTyped(String type, String description, ProgressTracker parent) {
        ProgressNode node = new ProgressNode(type, description);
        if (parent != null) {
            parent.addElement(node);
        }
        return node;
    }

    public static void logInfo(String description, ProgressTracker parent) {
        logInfo(description, "", parent);
    }

    /**
     * Returns nothing, so with a null parent the node is built and then lost; the success,
     * warning, failure and headline variants below behave the same way.
     */
    public static void logInfo(String description, String message, ProgressTracker parent) {
        ProgressNode node = new ProgressNode(null, description);
        node.status = ProgressStatus.INFO;
        node.message = message;
        if (parent != null) {
            parent.addElement(node);
        }
    }

    public static void logSuccess(String description, ProgressTracker parent) {
        logSuccess(description, "", parent);
    }

    public static void logSuccess(String description, String message, ProgressTracker parent) {
        ProgressNode node = new ProgressNode(null, description);
        node.status = ProgressStatus.SUCCESS;
        node.message = message;
        if (parent != null) {
            parent.addElement(node);
        }
    }

    public static void logWarning(String description, ProgressTracker parent) {
        logWarning(description, "", parent);
    }

    public static void logWarning(String description, String message, ProgressTracker parent) {
        ProgressNode node = new ProgressNode(null, description);
        node.status = ProgressStatus.WARNING;
        node.message = message;
        if (parent != null) {
            parent.addElement(node);
        }
    }

    public static void logFailure(String description, ProgressTracker parent) {
        logFailure(description, "", parent);
    }

    public static void logFailure(String description, String message, ProgressTracker parent) {
        ProgressNode node = new ProgressNode(null, description);
        node.status = ProgressStatus.FAILURE;
        node.message = message;
        if (parent != null) {
            parent.addElement(node);
        }
    }
    
   

    public static void logHeadline(String description, ProgressTracker parent) {
        logHeadline(description, "", parent);
    }
    
    
    public static void logHeadline(String description, String message, ProgressTracker parent) {
        ProgressNode node = new ProgressNode(null, description);
        node.status = ProgressStatus.HEADLINE;
        node.message = message;
        if (parent != null) {
            parent.addElement(node);
        }
    }
    
    /**
     * Clears only startTime and status; endTime and message keep their old values.
     */
    public ProgressNode reset() {
        startTime = 0;
        status = ProgressStatus.NOT_STARTED;
        return this;
    }

    public ProgressNode start() {
        startTime = System.currentTimeMillis();
        status = ProgressStatus.IN_PROGRESS;
        return this;
    }

    /**
     * Replaces the message instead of appending to it; warn does the same.
     */
    public void fail(String message) {
        endTime = System.currentTimeMillis();
        this.message = message;
        status = ProgressStatus.FAILURE;
    }
    
    public void warn(String message) {
        endTime = System.currentTimeMillis();
        this.message = message;
        status = ProgressStatus.WARNING;
    }


    /**
     * Keeps the current message and only stamps the end time.
     */
    public void succeed() {
        endTime = System.currentTimeMillis();
        status = ProgressStatus.SUCCESS;
    }

    public void succeed(String message) {
        endTime = System.currentTimeMillis();
        this.message = message;
        status = ProgressStatus.SUCCESS;
    }

    public ProgressStatus getStatus() {
        return status;
    }

    /**
     * Changes the status without touching startTime or endTime.
     */
    public ProgressNode setStatus(ProgressStatus status) {
        this.status = status;
        return this;
    }

    public ProgressNode setStatus(ProgressStatus status, String message) {
        this.status = status;
        this.message = message;
        return this;
    }

    public ProgressNode setType(String type) {
        this.type = type;
        return this;
    }

    public ProgressNode setDescription(String description) {
        this.description = description;
        return this;
    }

    public ProgressNode setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public ProgressNode setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * A blank message, including one made only of whitespace, is replaced; otherwise lines are
     * joined, so "a" plus "b" gives "a\nb".
     */
    public ProgressNode appendMessage(String text) {
        if (StringUtils.isBlank(message)) {
            message = text;
        } else {
            message += "\n" + text;
        }
        return this;
    }

    /**
     * The list is created lazily, and iterating over it works on a snapshot even while children
     * are being added.
     */
    private void attachChild(ProgressNode child) {
        if (children == null) {
            children = new CopyOnWriteArrayList<ProgressNode>();
        }
        children.add(child);
    }

    /**
     * Returns the child with status UNKNOWN so the caller can go on updating it, while the
     * addInfo, addSuccess, addWarning and addFailure methods return nothing.
     */
    public ProgressNode addNamedChild(String description) {
        return addChild(description, "");
    }

    public ProgressNode addChild(String description, String message) {
        ProgressNode child = new ProgressNode(null, description);
        child.message = message;
        attachChild(child);
        return child;
    }

    public void addInfo(String description) {
        addInfo(description, "");
    }

    public void addInfo(String description, String message) {
        ProgressNode child = new ProgressNode(null, description);
        child.setStatus(ProgressStatus.INFO);
        child.message = message;
        attachChild(child);
    }

    public void addSuccess(String description) {
        addSuccess(description, "");
    }

    public void addSuccess(String description, String message) {
        ProgressNode child = new ProgressNode(null, description);
        child.setStatus(ProgressStatus.SUCCESS);
        child.message = message;
        attachChild(child);
    }

    public void addWarning(String description) {
        addWarning(description, "");
    }

    public void addWarning(String description, String message) {
        ProgressNode child = new ProgressNode(null, description);
        child.setStatus(ProgressStatus.WARNING);
        child.message = message;
        attachChild(child);
    }

    public void addFailure(String description) {
        addFailure(description, "");
    }

    public void addFailure(String description, String message) {
        ProgressNode child = new ProgressNode(null, description);
        child.setStatus(ProgressStatus.FAILURE);
        child.message = message;
        attachChild(child);
    }

    /**
     * Returns the live list, or null when no child was ever attached.
     */
    public CopyOnWriteArrayList<ProgressNode> getChildren() {
        return children;
    }

    @Override
    public void close() throws Exception {
        // FAILURE, WARNING, SUCCESS, INFO and HEADLINE stay unchanged; for example, start followed
        // by close gives SUCCESS with endTime set.
        if (status == ProgressStatus.IN_PROGRESS || status == ProgressStatus.NOT_STARTED || status == ProgressStatus.UNKNOWN) {
            succeed();
        }
    }
}
