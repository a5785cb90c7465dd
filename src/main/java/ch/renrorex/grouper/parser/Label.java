/*
 * Defines a fixed set of lowercase labels, declared in alphabetical order.
 */
package ch.renrorex.grouper.parser;

// node labels for AST
public enum Label {
	/**
	 * Ordinals follow declaration order, so inserting a constant here shifts every later ordinal.
	 */
	and,
	block,
	block_comment,
	code,
	code_list,
	comparison,
	expression,
	expressions,
	expressions_or,
	first,
	function,
	function_call,
	identifier,
	in_list,
	in_list_op,
	in_table,
	in_table_op,
	line_comment,
	list,
	lookup,
	lparen,
	number,
	operator,
	operators,
	or,
	parameter_list,
	product,
	rparen,
	simple_expression,
	space,
	string,
	sum,
	table,
	table_list,
	trivia,
	type,
	variable,
	where;
}
