/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.domain.program.nodes;

import com.ur.urcap.api.domain.program.nodes.builtin.CommentNode;

public interface ProgramNodeFactory {
	CommentNode createCommentNode();
}
