/*
 * Visitor with one overload per table node type, from the whole block down to single cells.
 */
package com.vladsch.flexmark.ext.gfm.tables;

public interface TableVisitor {
    void visit(TableBlock node);
    void visit(TableHead node);
    void visit(TableSeparator node);
    void visit(TableBody node);
    void visit(TableRow node);
    void visit(TableCell node);
}
