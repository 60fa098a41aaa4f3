package com.eldanex.server.search.plugin.helper.jjtree;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser of search text into the node tree that SolrQueryGeneratorVisitor turns into a Solr query.
 * Tokens are those of SolrPreprocessorConstants: AND, OR, NOT, parentheses, quoted strings, plain
 * and wildcard terms, a lone "*", and search conditions already assembled between \u0002 and \u0003.
 * Precedence, loosest first: OR, AND, binary NOT ("a NOT b"), unary NOT; terms written next to each
 * other are joined with the default operator.
 */
public class SolrPreprocessor implements SolrPreprocessorConstants, SolrPreprocessorTreeConstants {

  /** Raised for search text that does not parse. */
  public static class ParseException extends Exception {
    private static final long serialVersionUID = 1L;
    public ParseException(String message) {
      super(message);
    }
  }

  /** One token: its kind (a SolrPreprocessorConstants id) and its text. */
  private static class Token {
    final int kind;
    final String image;
    final int pos;
    Token(int kind, String image, int pos) {
      this.kind = kind;
      this.image = image;
      this.pos = pos;
    }
  }

  private final List<Token> tokens;
  private int current = 0;
  private boolean defaultOperatorAnd = true;

  public SolrPreprocessor(String input) throws ParseException {
    tokens = tokenize(input == null ? "" : input);
  }

  /** Sets the operator ("AND" or "OR") that joins terms written without one; AND if not set. */
  public void setDefaultOperator(String operator) {
    defaultOperatorAnd = !"OR".equalsIgnoreCase(operator);
  }

  /** Parses the whole input and returns the root (a StartNode). */
  public SimpleNode Start() throws ParseException {
    ASTStartNode start = new ASTStartNode(this, JJTSTARTNODE);
    if (peek().kind != EOF) {
      addChild(start, orExp(), 0);
    }
    if (peek().kind != EOF) {
      throw error("unexpected " + peek().image);
    }
    return start;
  }

  private SimpleNode orExp() throws ParseException {
    List<SimpleNode> operands = new ArrayList<SimpleNode>();
    operands.add(andExp());
    while (peek().kind == OR_OP || (!defaultOperatorAnd && startsOperand(peek().kind))) {
      if (peek().kind == OR_OP) {
        next();
      }
      operands.add(andExp());
    }
    return operands.size() == 1 ? operands.get(0) : join(new ASTOrExp(this, JJTOREXP), operands);
  }

  private SimpleNode andExp() throws ParseException {
    List<SimpleNode> operands = new ArrayList<SimpleNode>();
    operands.add(notExp());
    while (peek().kind == AND_OP || (defaultOperatorAnd && startsOperand(peek().kind))) {
      if (peek().kind == AND_OP) {
        next();
      }
      operands.add(notExp());
    }
    return operands.size() == 1 ? operands.get(0) : join(new ASTAndExp(this, JJTANDEXP), operands);
  }

  private SimpleNode notExp() throws ParseException {
    List<SimpleNode> operands = new ArrayList<SimpleNode>();
    operands.add(unaryExp());
    while (peek().kind == NOT_OP) {
      next();
      operands.add(unaryExp());
    }
    return operands.size() == 1 ? operands.get(0) : join(new ASTBinaryNotExp(this, JJTBINARYNOTEXP), operands);
  }

  private SimpleNode unaryExp() throws ParseException {
    if (peek().kind == NOT_OP) {
      next();
      ASTUnaryNotExp not = new ASTUnaryNotExp(this, JJTUNARYNOTEXP);
      addChild(not, unaryExp(), 0);
      return not;
    }
    return primary();
  }

  private SimpleNode primary() throws ParseException {
    Token t = next();
    SimpleNode node;
    switch (t.kind) {
      case LEFT_PAREN:
        node = orExp();
        if (next().kind != RIGHT_PAREN) {
          throw error("missing ) for ( at " + t.pos);
        }
        return node;
      case QUOTED_STRING:
        node = new ASTQuotedString(this, JJTQUOTEDSTRING);
        break;
      case NONWILD_TERM:
        node = new ASTNonWildTerm(this, JJTNONWILDTERM);
        break;
      case WILDCARD_TERM:
        node = new ASTWildTerm(this, JJTWILDTERM);
        break;
      case NAKED_WILDCARD:
        node = new ASTNakedWildTerm(this, JJTNAKEDWILDTERM);
        break;
      case SEARCH_CONDITION:
        node = new ASTSearchCondition(this, JJTSEARCHCONDITION);
        break;
      default:
        throw error("unexpected " + (t.kind == EOF ? "end of search text" : t.image) + " at " + t.pos);
    }
    node.jjtSetValue(t.image);
    return node;
  }

  private static boolean startsOperand(int kind) {
    return kind == LEFT_PAREN || kind == QUOTED_STRING || kind == NONWILD_TERM || kind == WILDCARD_TERM
        || kind == NAKED_WILDCARD || kind == SEARCH_CONDITION || kind == NOT_OP;
  }

  private SimpleNode join(SimpleNode parent, List<SimpleNode> operands) {
    for (int i = 0; i < operands.size(); i++) {
      addChild(parent, operands.get(i), i);
    }
    return parent;
  }

  private static void addChild(SimpleNode parent, SimpleNode child, int i) {
    child.jjtSetParent(parent);
    parent.jjtAddChild(child, i);
  }

  private Token peek() {
    return tokens.get(current);
  }

  private Token next() {
    Token t = tokens.get(current);
    if (t.kind != EOF) {
      current++;
    }
    return t;
  }

  private ParseException error(String message) {
    return new ParseException("search text does not parse: " + message);
  }

  private List<Token> tokenize(String s) throws ParseException {
    List<Token> list = new ArrayList<Token>();
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
        i++;
      } else if (c == '(') {
        list.add(new Token(LEFT_PAREN, "(", i++));
      } else if (c == ')') {
        list.add(new Token(RIGHT_PAREN, ")", i++));
      } else if (c == '\u0002') {
        int end = s.indexOf('\u0003', i + 1);
        if (end < 0) {
          throw error("search condition at " + i + " has no end");
        }
        list.add(new Token(SEARCH_CONDITION, s.substring(i, end + 1), i));
        i = end + 1;
      } else if (c == '\u0003') {
        throw error("search condition end at " + i + " has no start");
      } else if (c == '"') {
        int end = s.indexOf('"', i + 1);
        if (end < 0) {
          throw error("quote at " + i + " is not closed");
        }
        list.add(new Token(QUOTED_STRING, s.substring(i, end + 1), i));
        i = end + 1;
      } else {
        int start = i;
        boolean wild = false;
        while (i < s.length() && !isDelimiter(s.charAt(i))) {
          if (s.charAt(i) == '*' || s.charAt(i) == '?') {
            wild = true;
          }
          i++;
        }
        String image = s.substring(start, i);
        int kind;
        if ("AND".equals(image)) {
          kind = AND_OP;
        } else if ("OR".equals(image)) {
          kind = OR_OP;
        } else if ("NOT".equals(image)) {
          kind = NOT_OP;
        } else if ("*".equals(image)) {
          kind = NAKED_WILDCARD;
        } else {
          kind = wild ? WILDCARD_TERM : NONWILD_TERM;
        }
        list.add(new Token(kind, image, start));
      }
    }
    list.add(new Token(EOF, "", s.length()));
    return list;
  }

  private static boolean isDelimiter(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '(' || c == ')' || c == '"'
        || c == '\u0002' || c == '\u0003';
  }
}
