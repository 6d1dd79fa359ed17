package de.zendalio;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@ApiModel
public class ProgressTracker {

    /**
     * A limit of 0 means the buffer is never trimmed.
     */
    public static final int UNBOUNDED = 0;

    private List<ProgressNode> elements;
    private long startTime;
    private String type;
    private String description;

    /**
     * Defines whether the progress has been fully complete, so you don't have to guess if a
     * result is an ongoing progress or a result from the past.
     */
    private boolean completed;
    private String id;

    /**
     * Defines the max size of the internal node buffer. Old entries will be removed.
     */
    @JsonIgnore
    private int maxElements;

    /**
     * The registry this tracker is handed to in {@link #notifyManager()}.
     */
    @JsonIgnore
    private ProgressListRegistry progressListManager;

    // Only for Json
    @SuppressWarnings("unused")
    private ProgressTracker() {
        // No limit applies to instances built from JSON.
        this.maxElements = UNBOUNDED;
    }

    public <E extends Enum<E>> ProgressTracker(Enum<E> type, String description) {
        this(type.name(), description, UNBOUNDED);
    }
    
    public <E extends Enum<E>> ProgressTracker(Enum<E> type, String description, int maxElements) {
        this(type.name(), description, maxElements);
    }
    
    public ProgressTracker(String type, String description) {
        this(type, description, UNBOUNDED);
    }
    
    public ProgressTracker(String type, String description, int maxElements) {
        this.type = type;
        this.elements = new CopyOnWriteArrayList<ProgressNode>();
        this.startTime = System.currentTimeMillis();
        this.description = description;
        this.completed = false;
        // Negative limits are clamped to UNBOUNDED, e.g. -5 becomes 0.
        this.maxElements = Math.max(maxElements, UNBOUNDED);
    }

    public String getType() {
        return type;
    }

    @JsonIgnore
    public int getMaxElements() {
        return maxElements;
    }

    /**
     * Append element to internal buffer.
     * 
     * @param element Node that'll be added to the tree
     * @return element
     */
    public synchronized ProgressNode addElement(ProgressNode element) {
        elements.add(element);
        if (maxElements > UNBOUNDED) {
            while (elements.size() > maxElements) {
                elements.remove(0);
            }
        }
        return element;
    }

    /**
     * Get the number of elements in the underlying buffer.
     *
     * @return size of the buffer
     */
    public int getElementCount() {
        return elements.size();
    }

    /**
     * Count number of tree nodes by its status.
     *
     * @return map with node-count by status
     */
    public ConcurrentMap<ProgressNode.ProgressStatus, Long> countByStatus() {
        // Counts only top-level elements, not the children of nodes.
        return streamElements().collect(Collectors.groupingByConcurrent(ProgressNode::getStatus, Collectors.counting()));
    }

    /**
     * Sets completed to true to indicate, that progress has finished.
     */
    public void complete() {
        this.completed = true;
    }

    public void setProgressListManager(ProgressListRegistry progressListManager) {
        this.progressListManager = progressListManager;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Passes this tracker to the attached registry, if any.
     *
     * @return true if a registry was attached
     */
    public boolean notifyManager() {
        // Returns false when no registry is set, and nothing is archived then.
        if (progressListManager != null) {
            progressListManager.archiveProgress(this);
            return true;
        }
        return false;
    }

    /**
     * Returns the live buffer, which may shrink as old entries are trimmed.
     */
    public List<ProgressNode> getElements() {
        return elements;
    }

    /**
     * Streams over internal node buffer.
     */
    public Stream<ProgressNode> streamElements() {
        return elements.stream();
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Creates a node, appends to buffer and returns it.
     * 
     * @return the created child node
     */
    public ProgressNode createElement(String s) {
        // The node is attached at top level and counts toward maxElements.
        return ProgressNode.create(s, this);
    }

    /**
     * Create a typed node, like {@link #createElement(String)} but tags a type to the node (not the tracker).
     *
     * @return the created child node
     */
    public ProgressNode createElement(String type, String description) {
        return ProgressNode.createTyped(type, description, this);
    }

    /**
     * These helpers add nodes that already have their final status at top level and return
     * nothing.
     */
    public void addInfo(String s) {
        ProgressNode.logInfo(s, this);
    }

    public void addInfo(String description, String message) {
        ProgressNode.logInfo(description, message, this);
    }

    public void addSuccess(String s) {
        ProgressNode.logSuccess(s, this);
    }

    public void addSuccess(String description, String message) {
        ProgressNode.logSuccess(description, message, this);
    }

    public void addWarning(String s) {
        ProgressNode.logWarning(s, this);
    }

    public void addWarning(String description, String message) {
        ProgressNode.logWarning(description, message, this);
    }

    public void addFailure(String s) {
        ProgressNode.logFailure(s, this);
    }

    public void addFailure(String description, String message) {
        ProgressNode.logFailure(description, message, this);
    }
    
    public void addHeadline(String s) {
        ProgressNode.logHeadline(s, this);
    }

    public void addHeadline(String description, String message) {
        ProgressNode.logHeadline(description, message, this);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
