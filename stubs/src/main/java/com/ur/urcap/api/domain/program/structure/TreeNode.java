/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.domain.program.structure;

import com.ur.urcap.api.domain.program.nodes.ProgramNode;
import java.util.List;

public interface TreeNode {
	TreeNode addChild(ProgramNode programNode) throws TreeStructureException;

	List<TreeNode> getChildren();

	ProgramNode getProgramNode();
}
