// Stand-in for the syntax-tree library: the join command: sources[0] is the main pipeline, sources[1] the subsearch.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Map;

public class JoinCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final JoinNode[] joinClauses;
    private final JoinType joinType;
    private final int max;
    private final boolean usetime;
    private final boolean earlier;
    private final boolean overwrite;
    private final String lhsAlias;
    private final String rhsAlias;

    /** Aliases null or "" mean none. */
    public JoinCommand(CommandNode lhs, CommandNode rhs, JoinNode[] joinClauses, JoinType joinType, int max,
            boolean usetime, boolean earlier, boolean overwrite, String lhsAlias, String rhsAlias) {
        super(CommandType.SP_STREAMREPORT, new CommandNode[] { lhs, rhs });
        this.joinClauses = joinClauses == null ? new JoinNode[0] : joinClauses;
        this.joinType = joinType;
        this.max = max;
        this.usetime = usetime;
        this.earlier = earlier;
        this.overwrite = overwrite;
        this.lhsAlias = lhsAlias == null ? "" : lhsAlias;
        this.rhsAlias = rhsAlias == null ? "" : rhsAlias;
    }

    public CommandNode getLhs() {
        return getSources()[0];
    }

    public CommandNode getRhs() {
        return getSources()[1];
    }

    public JoinNode[] getJoinClauses() {
        return joinClauses;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public int getMax() {
        return max;
    }

    public boolean isUsetime() {
        return usetime;
    }

    public boolean isEarlier() {
        return earlier;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public String getLhsAlias() {
        return lhsAlias;
    }

    public String getRhsAlias() {
        return rhsAlias;
    }

    @Override
    public boolean isMultiSourced() {
        return true;
    }

    @Override
    protected void collectFields(Map<String, Boolean> fields) {
        for (JoinNode j : joinClauses) {
            fields.put(j.getLeftSide().getFieldName(), true);
        }
    }

    @Override
    public String getCommandName() {
        return "join";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
