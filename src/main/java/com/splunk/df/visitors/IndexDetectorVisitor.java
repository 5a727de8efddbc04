/*
 * Walks a parsed search query to find which indexes each generating search reads and over what
 * time range, then totals them per index. A generating SearchCommand sends its predicate tree
 * through the SearchFunctionNode and SearchComparisonNode visitors. Comparisons on index, _time,
 * earliest and latest become Index, Earliest or Latest values, and each function node folds its
 * arguments' values into one DateIndexContainer. Each container that a predicate root yields is
 * kept in a list. getIndexSpecifierVector later groups those containers by index name into
 * IndexSpecifier objects, fills missing bounds from the constructor's global range, merges
 * overlapping intervals once and caches the result.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandSourceKind;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.df.util.TimeParser;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class IndexDetectorVisitor  extends NodeVisitor<Object> {

    public final static String LATEST = "latest";
    public final static String EARLIEST = "earliest";
    /**
     * The global bounds fill in whichever end a container lacks; globalNow is the reference time
     * handed to every TimeParser, fixed at construction so all relative times in one query share
     * it.
     */
    private Date globalEarliest, globalLatest, globalNow;

    public enum IndexType {EVENTS};
    /**
     * One entry per generating search whose predicate yielded index or time data, appended by
     * visit(SearchCommand) and read by getIndexSpecifierVector.
     */
    private Vector<DateIndexContainer> dateIndexContainerVector = new Vector<DateIndexContainer>();
    private Map<String, IndexSpecifier> indexSpecifierMap = new HashMap<String, IndexSpecifier>();
    /**
     * Once true, getIndexSpecifierVector returns the cached map without rereading the containers,
     * so containers added after the first call are not reflected.
     */
    private boolean isIntervalsMerged = false;

    /**
     * Builds the per-index map by summing counts and collecting one interval per container per
     * index, then collapsing each index's intervals. For example, intervals [10,50] and [40,80]
     * for one index become [10,80].
     */
    public Map<String, IndexSpecifier> getIndexSpecifierVector() {
        if(dateIndexContainerVector == null)
            return null;

        if(isIntervalsMerged && indexSpecifierMap != null)
            return indexSpecifierMap;

        assert(this.globalEarliest != null);
        assert(this.globalLatest != null);

        for(DateIndexContainer container : dateIndexContainerVector) {
            Map<String, Integer> map = container.getMap();

            for(Map.Entry<String, Integer> entry : map.entrySet()) {

                // Each end falls back on its own, so a container with only an earliest still gets
                // the global latest and every interval has both ends.
                Date earliest = container.getEarliest() == null ? globalEarliest : container.getEarliest();
                Date latest = container.getLatest() == null ? globalLatest : container.getLatest();

                // The first container naming an index creates its specifier; later containers add
                // one more interval and their count to it.
                if(!indexSpecifierMap.containsKey(entry.getKey())) {
                    this.indexSpecifierMap.put(entry.getKey(), new IndexSpecifier(entry.getKey(), entry.getValue(), earliest, latest));
                }
                else {
                    IndexSpecifier indexSpecifier = indexSpecifierMap.get(entry.getKey());
                    indexSpecifier.addInterval(earliest, latest);
                    indexSpecifier.addCount(entry.getValue());
                }
            }
        }

        //merge intervals for each index
        for(Map.Entry<String, IndexSpecifier> entry : indexSpecifierMap.entrySet()) {
            IndexSpecifier indexSpecifier = entry.getValue();
            // Sorting and collapsing happens here, once for all indexes, before the flag below
            // makes later calls return the cached map.
            indexSpecifier.replaceMergedIntervals();
        }

        isIntervalsMerged = true;

        return indexSpecifierMap;
    }
    public IndexDetectorVisitor(Date earliest, Date latest) {
        this.globalEarliest = earliest;
        this.globalLatest = latest;
        this.globalNow = new Date();
    }

    /**
     * Without explicit bounds the range runs from one millisecond after the epoch to construction
     * time.
     */
    public IndexDetectorVisitor() {
        globalEarliest = new Date(1);
        globalLatest  = new Date();
        globalNow = new Date();
    }

    /**
     * Accumulated view of one index: total number of references across containers and the time
     * intervals it is searched over, collapsed by replaceMergedIntervals into sorted,
     * non-overlapping intervals.
     */
    public static class IndexSpecifier {
        LinkedList<Interval> intervals;
        String indexName;
        IndexType indexType;
        Integer count;


        public class Interval implements Comparable<Interval>{
            public Interval(Date start, Date end) {
                earliest = start;
                latest = end;
            }
            Date earliest, latest;

            /**
             * Orders by start time, then by end time; a null start on this side sorts first, and
             * equal starts with equal ends return 1 rather than 0.
             */
            @Override
            public int compareTo(Interval obj) {
                if(this.earliest == null) {
                    return -1;
                }
                else if(obj.earliest == null) {
                    return 1;
                }
                else if(earliest.getTime() < obj.earliest.getTime()) {
                    return -1;
                }
                else if(earliest.getTime() > obj.earliest.getTime()) {
                    return 1;
                }
                else if(earliest.getTime() == obj.earliest.getTime()){
                    if(latest.getTime() < obj.latest.getTime())
                        return -1;
                    else
                        return 1;
                }
                else return 1;
            }
        }
        boolean isIntervalsMerged = false;

        public IndexSpecifier(String index, Integer indexCount, Date earliest, Date latest) {
            indexType = IndexType.EVENTS;
            indexName = index;
            count = indexCount;

            // Double-brace initialisation: an anonymous LinkedList subclass whose instance
            // initialiser adds the first interval.
            intervals = new LinkedList<Interval>() {
                {add(new Interval(earliest, latest));}
            };
        }

        public void addInterval(Date earliest, Date latest) {
            intervals.add(new Interval(earliest, latest));
        }

        public void addCount(Integer amount) {
            count += amount;
        }

        /**
         * Because the list is sorted by start, one pass suffices: the head is compared with the
         * next interval, and on overlap (touching ends included) the combined interval is pushed
         * back to the front so it can absorb further ones. Example:
         * [10,50],[40,80],[60,70],[90,95] gives [10,80] (which swallows [60,70] since 80 > 70),
         * then [90,95].
         */
        private void replaceMergedIntervals() {
            Collections.sort(intervals);

            LinkedList<Interval> mergedlist = new LinkedList<Interval>();

            while(intervals.size() != 0) {
                Interval current = intervals.poll();
                Interval merged;
                Interval top = intervals.peek();

                if(top != null && current.latest.getTime() >= top.earliest.getTime()) {
                    if(current.latest.getTime() > (top.latest.getTime()))
                        merged = current;
                    else
                        merged = new Interval(current.earliest, top.latest);

                    intervals.poll();
                    intervals.addFirst(merged);
                }
                else {
                    mergedlist.add(current);
                }
            }

            this.intervals = mergedlist;
            isIntervalsMerged = true;
        }
    }

    HashSet<String> index = new HashSet<>();

    /**
     * Marker returned for an index== comparison, carrying the index name up to the enclosing
     * function node.
     */
    public static class Index {
        String name;
        public Index(String x) {
            name = x;
        }
        public String get() {
            return name;
        }
    }

    /**
     * Holds a start time parsed by TimeParser relative to the visitor's fixed now time.
     */
    public static class Earliest {

        Date date;
        public Earliest(String x, Date now) {
            date = new TimeParser(x, now).getTime();
        }
        public Date get() {
            return date;
        }
    }
    /**
     * Holds an end time parsed the same way as Earliest.
     */
    public static class Latest {

        Date date;

        public Latest(String x, Date now) {
            date = new TimeParser(x, now).getTime();
        }

        public Date get() {
            return date;
        }
    }

    /**
     * Per-predicate tally of index names with how often each appears, plus the widest time range
     * seen: the smallest earliest and the largest latest.
     */
    public static class DateIndexContainer {
        Map<String, Integer> map = new HashMap<String, Integer>();
        Date earliest;
        Date latest;

        public DateIndexContainer() {

        }

        public void add(String x) {
            add(x,1);
        }

        /**
         * Starts the count at amount for a new name, otherwise adds to it.
         */
        public void add(String x, int amount) {
            if(map.containsKey(x)) {
                map.put(x, map.get(x) + amount);
            }
            else {
                map.put(x, amount);
            }
        }

        /**
         * The first call takes the date as given, even null; afterwards a null date leaves the
         * value and only a smaller date replaces it.
         */
        public void addEarliest(Date date) {
            if(earliest == null)
                earliest = date;

            if(date != null && date.getTime() < earliest.getTime())
                earliest = date;
        }

        /**
         * Mirror of addEarliest keeping the largest end time.
         */
        public void addLatest(Date date) {
            if(latest == null)
                latest = date;

            if(date != null && date.getTime() > latest.getTime())
                latest =  date;
        }

        public Date getEarliest() {
            return earliest;
        }

        private Date getLatest() {
            return latest;
        }

        private Map<String, Integer> getMap() {
            return map;
        }

        /**
         * Widens the range to cover both containers and sums counts per name. Example: {main:1}
         * merged with {main:2, web:1} gives {main:3, web:1}.
         */
        public void merge(DateIndexContainer obj) {
            addEarliest(obj.getEarliest());
            addLatest(obj.getLatest());

            for(Map.Entry<String, Integer> entry : obj.getMap().entrySet()) {
                add(entry.getKey(), entry.getValue());
            }
        }

    }


    /**
     * Node types without a specific overload contribute nothing to the search.
     */
    public Object visit(Node node) {
        return null;
    }

    /**
     * Non-search commands just forward the visit to each source so generating searches anywhere
     * below are reached; the return value is not used.
     */
    @Override
    public CommandNode visit(CommandNode node) {
        CommandNode sources[] = node.getSources();

        for(int i = 0; i < sources.length; i++) {
            sources[i].accept(this);
        }

        return null;
    }

    public Object visit(SearchCommand node) {
        // Only searches that generate events and carry a predicate are inspected; any other
        // search is passed through to its sources.
        if(node.getCommandSourceKind() != CommandSourceKind.GENERATING || node.getPredicate() == null)
            return visit((CommandNode) node);

        IPredicate predicate = node.getPredicate();
        // The predicate root yields a container only when some index or time comparison was found
        // beneath it.
        Object obj = predicate.getNode().accept(this);

        if(obj instanceof DateIndexContainer) {
            dateIndexContainerVector.add((DateIndexContainer)obj);
        }

        return null;
    }

    /**
     * Gathers what each argument yields into one container, recursing through nested function
     * nodes whose containers are merged in. Returns null when no argument produced index or time
     * data, so nothing is recorded. For arguments index==main and earliest==X the result holds
     * main:1 with earliest set to X parsed.
     */
    public Object visit(SearchFunctionNode node) {
        List<SearchNode> arguments = node.getArguments();
        DateIndexContainer dateIndexContainer = new DateIndexContainer();

        boolean dataindexpresent = false;
        for (int x = 0; x < arguments.size(); x++) {
            Object obj = arguments.get(x).accept(this);

            if(obj instanceof DateIndexContainer) {
                dateIndexContainer.merge((DateIndexContainer)obj);
                dataindexpresent = true;

            }
            //Cater for queries that specify an index attribute as part of the query
            else if(obj instanceof Index) {
                Index indexValue = (Index)obj;
                dateIndexContainer.add(indexValue.get());
                dataindexpresent = true;
            }
            else if(obj instanceof Earliest) {
                Earliest earliest = (Earliest)obj;
                dateIndexContainer.addEarliest(earliest.get());
                dataindexpresent = true;
            }
            else if(obj instanceof Latest) {
                Latest latest = (Latest)obj;
                dateIndexContainer.addLatest(latest.get());
                dataindexpresent = true;
            }
        }

        if(dataindexpresent)
            return dateIndexContainer;
        else
            return null;
    }

    /**
     * Maps one field comparison to a marker: index== gives Index, _time with > or >= and
     * earliest== give Earliest, _time with < or <= and latest== give Latest; any other field or
     * operator gives null. The right side is cast to StringNode, so a non-string value throws
     * ClassCastException.
     */
    public Object visit(SearchComparisonNode node) {
        FieldNode lhs = node.getLhs();
        TypeNode rhs = node.getRhs();
        Operator operator = node.getOperator();

        Object returnObject = null;

        switch (lhs.getFieldName()) {
            case "index" :
                if(operator == Operator.EQUAL_EQUAL)
                    returnObject = new Index(((StringNode)rhs).getValue());

                break;
            case "_time" :
                switch (operator) {
                    case GREATER_THAN:
                    case GREATER_THAN_OR_EQUAL:
                        returnObject = new Earliest(((StringNode)rhs).getValue(), globalNow);
                        break;
                    case LESS_THAN:
                    case LESS_THAN_OR_EQUAL:
                        returnObject = new Latest(((StringNode)rhs).getValue(), globalNow);
                        break;
                }
                break;

            case "earliest":
                if(operator == Operator.EQUAL_EQUAL)
                    returnObject = new Earliest(((StringNode)rhs).getValue(), globalNow);

                break;
            case "latest" :
                if(operator == Operator.EQUAL_EQUAL)
                    returnObject = new Latest(((StringNode)rhs).getValue(), globalNow);

                break;
        }

        return returnObject;
    }
}
