/*
 * Represents one element of a parsed XML tree. Children form a doubly linked list reached through
 * firstChild and lastChild, with childCount kept alongside, and each node points back to its
 * parent. Namespace declarations in attributes and prefixed attributes in qualifiedAttributes feed
 * findAttribute and hasAttribute. select uses these to resolve path steps read one at a time from
 * a StringTokenizer, recursing into the node each step finds.
 */
package ZaldeBex;

import java.util.StringTokenizer;
import java.util.Vector;

public class XmlNode extends KeyEntry
{
	int index;
	int depth;

	private XmlNode prevSibling;
	private XmlNode nextSibling;
	private XmlNode firstChild;
	private XmlNode lastChild;
	private int childCount;

	StringBuffer text;
	Vector attributes;
	Vector qualifiedAttributes;
	private PathPair name;
	private boolean isRoot;

	private XmlNode parent;
	int startPos;
	int endPos;

	/**
	 * A node made with the public constructor is a root: it has empty attribute lists and no
	 * parent.
	 */
	public XmlNode()
	{
		text = new StringBuffer(16);
		attributes = new Vector();
		qualifiedAttributes = new Vector();
		name = new PathPair();
		isRoot = true;
	}

	XmlNode(XmlNode parent, PathPair pathName, Vector qualifiedAttributes, Vector attributes, int startPos, int endPos)
	{
		text = new StringBuffer(16);
		this.parent = parent;
		name = pathName;
		isRoot = false;
		this.qualifiedAttributes = qualifiedAttributes;
		this.attributes = attributes;
		this.startPos = startPos;
		this.endPos = endPos;
	}

	public String getName()
	{
		return name.alias;
	}

	public String getPath()
	{
		// The path is built recursively from the root down, so nodes with aliases r, a and b, each
		// the parent of the next, give '/r/a/b' for b.
		return (parent != null ? parent.getPath() : "") + "/" + getName();
	}

	public XmlNode getParent()
	{
		return parent;
	}

	public int getChildCount()
	{
		return childCount;
	}

	public Vector getChildren()
	{
		XmlNode child;
		Vector children = new Vector(childCount);
		for (child = firstChild; child != null; child = child.nextSibling)
			children.add(child);
		return children;
	}

	public String findAttribute(String attrName)
	{
		String ret;
		// Scans this node's namespace declarations for one whose prefix or URI equals the argument
		// and returns its URI. If none matches it asks the parent, so the nearest declaring
		// ancestor wins, and it returns '' when nothing is found.
		for (int i = 0; i < attributes.size(); i++)
		{
			XmlNamespace namespace = (XmlNamespace) attributes.get(i);
			if (namespace.getPrefix().equals(attrName) || namespace.getUri().equals(attrName))
			{
				ret = namespace.getUri();
				return ret;
			}
		}

		ret = parent != null ? parent.findAttribute(attrName) : "";
		return ret;
	}

	// Resolves the next path step (".", "..", name, name[n], name[@attr=value], name[last()-n])
	// and continues with the remaining steps from the node found.
	public XmlNode select(StringTokenizer tokenizer, boolean strictMode)
	{
		// In strict mode the step is tested against this node itself: the node must match, and a
		// predicate may only be [1] or an attribute test on this node, after which the step
		// resolves to this node. Later steps always run non-strict over children, and any failure
		// returns null.
		XmlNode current = this;
		XmlNode child = null;
		String token = tokenizer.nextToken();
		if (token.equals("."))
		{
			child = this;
		}
		else if (token.equals(".."))
		{
			child = parent;
		}
		else
		{
			String predicate = "";
			int i = token.indexOf("[");
			if (i > -1)
			{
				predicate = token.substring(i + 1, token.indexOf("]", i)).trim();
				token = token.substring(0, i).trim();
			}

			// A prefixed step 'p:x' becomes the resolved URI plus '/' plus 'x' before matching; an
			// unresolved prefix ends the search with null.
			i = token.indexOf(":");
			if (i != -1)
			{
				String namespace = token.substring(0, i).trim();
				String nsUri = findAttribute(namespace);
				if (nsUri.length() == 0)
					return child;
				if (!nsUri.endsWith("/"))
					nsUri = nsUri + "/";
				token = nsUri + token.substring(i + 1).trim();
			}

			if ((token.length() > 0 && strictMode && !matches(token)))
			{
				return child;
			}
			else if ((predicate.length() > 0 && firstChild != null))
			{
				if (isDigits(predicate))
				{
					// [n] counts from 1 among the children that match the name. The bound check
					// uses the total child count, and if fewer than n children match, the loop
					// runs off the end and yields null. For example, b[2] over children a, b, b
					// picks the third child.
					i = parseIndex(predicate);
					if (i < 1 || i > childCount)
					{
						return child;
					}
					if (!strictMode)
					{
						for (child = firstChild; child != null; child = child.nextSibling)
						{
							if (child.matches(token))
							{
								--i;
							}
							if (i == 0)
							{
								break;
							}
						}
					}
					else
					{
						if (i == 1)
						{
							child = null;
						}
						else
						{
							return child;
						}
					}
				}
				else if (predicate.startsWith("@"))
				{
					String predName;
					String predValue = "";
					// Quotes around the value are trimmed on both sides using the closing
					// character, so @id="7" and @id='7' both test for id with value 7. A test with
					// no '=' looks for an attribute whose value is empty.
					i = predicate.indexOf("=", 1);
					if (i > 1)
					{
						predName = predicate.substring(1, i).trim();
						int start = i + 1;
						int end = predicate.length() - 1;
						char ch = predicate.charAt(end);
						if (ch == '"' || ch == '\'')
						{
							while (start <= end && predicate.charAt(start) == ch)
							{
								++start;
							}
						}

						ch = predicate.charAt(end);
						if (ch == '"' || ch == '\'')
						{
							while (end >= start && predicate.charAt(end) == ch)
							{
								--end;
							}
						}
						predValue = predicate.substring(start, end + 1).trim();
					}
					else
					{
						predName = predicate.substring(1).trim();
					}

					if (!strictMode)
					{
						for (child = firstChild; child != null; child = child.nextSibling)
						{
							if (child.matches(token) && child.hasAttribute(predName, predValue))
							{
								break;
							}
						}
					}
					else
					{
						if (hasAttribute(predName, predValue) == true)
						{
							child = null;
						}
						else
						{
							return child;
						}
					}
				}
				else if (predicate.startsWith("last()"))
				{
					// last() alone picks the last matching child, and last()-n skips n matches
					// going backwards, so last()-1 over b, c, b picks the first b. A non-numeric
					// offset gives null, and an empty one counts as 0 because isDigits accepts
					// empty text.
					i = 0;
					int dashPos = predicate.indexOf("-");
					if (dashPos > -1)
					{
						String p = predicate.substring(dashPos + 1).trim();
						if (isDigits(p))
						{
							i = parseIndex(p);
						}
						else
						{
							return child;
						}
					}

					for (child = lastChild; child != null; child = child.prevSibling)
					{
						if (child.matches(token))
						{
							if (i == 0)
							{
								break;
							}
							--i;
						}
					}
				}
				else
				{
					return child;
				}
			}
			else if (!strictMode)
			{
				for (child = firstChild; child != null; child = child.nextSibling)
				{
					if (child.matches(token))
					{
						break;
					}
				}
			}
			else
			{
				child = null;
			}
		}

		if (!strictMode)
		{
			current = child;
		}
		// Recursion continues only while tokens remain and a node was found; the node found by the
		// deepest step is returned.
		child = tokenizer.hasMoreTokens() && current != null ? current.select(tokenizer, false) : current;
		return child;
	}

	public boolean matches(String pattern)
	{
		// An empty pattern or '*' matches any name; any other pattern is matched by PathPair.
		return (pattern.length() == 0 || pattern.equals("*")) ? true : name.matches(pattern);
	}

	/** Another name callers use for matches. */
	public boolean isNamed(String pattern)
	{
		return matches(pattern);
	}

	private static boolean isDigits(String s)
	{
		// An empty string counts as digits.
		boolean ret = false;
		for (int i = 0; i < s.length(); i++)
			if (!Character.isDigit(s.charAt(i)))
				return ret;
		ret = true;
		return ret;
	}

	private static int parseIndex(String s)
	{
		int ret = 0;
		for (int i = 0; i < s.length(); i++)
			ret = ret * 10 + (s.charAt(i) - '0');
		return ret;
	}

	public boolean hasAttribute(String qualifiedName, String value)
	{
		boolean found = false;
		// A prefix in the name restricts the search to attributes with that prefix; without one,
		// any prefix is accepted. Both the name and the value must match exactly.
		int i = qualifiedName.indexOf(":");
		String prefix;
		if (i >= 0)
		{
			prefix = qualifiedName.substring(0, i);
			qualifiedName = qualifiedName.substring(i + 1);
		}
		else
		{
			prefix = "";
		}

		for (i = 0; i < qualifiedAttributes.size(); i++)
		{
			XmlAttribute attr = (XmlAttribute) qualifiedAttributes.elementAt(i);
			if (prefix.length() > 0 && attr.getPrefix().equals(prefix) == false)
			{
				continue;
			}

			if (attr.getName().equals(qualifiedName) && attr.getValue().equals(value))
			{
				found = true;
				break;
			}
		}
		return found;
	}

	public void addChild(XmlNode child)
	{
		// insertAfter falls back to appendChild only while the list is empty, so inserting after
		// lastChild always adds the child at the end and keeps document order.
		child.parent = this;
		insertAfter(lastChild, child);
	}

	private void insertAfter(XmlNode after, XmlNode node)
	{
		// childCount rises on every insert. When the list is empty or after is null, the node goes
		// to the front through appendChild.
		++childCount;
		if (firstChild != null && lastChild != null && after != null)
		{
			XmlNode next = after.nextSibling;
			after.nextSibling = node;
			node.prevSibling = after;
			node.nextSibling = next;
			if (next == null)
				lastChild = node;
		}
		else
		{
			appendChild(node);
		}
	}

	// Links the node in front of the current first child.
	private void appendChild(XmlNode node)
	{
		if (firstChild == null)
		{
			this.lastChild = node;
			firstChild = node;
			node.nextSibling = null;
			node.prevSibling = null;
		}
		else
		{
			node.nextSibling = firstChild;
			firstChild.prevSibling = node;
			firstChild = node;
		}
	}

	public XmlNode findChild(String childName)
	{
		XmlNode child;
		for (child = firstChild; child != null; child = child.nextSibling)
		{
			if (child.matches(childName))
				return child;
		}
		child = null;
		return child;
	}

	public XmlNode getChild(int position)
	{
		// Positions count from zero; a negative position returns the first child, and one past the
		// end returns null.
		XmlNode current = firstChild;
		while (position > 0 && current != null)
		{
			current = current.nextSibling;
			--position;
		}
		return current;
	}

	public String getText()
	{
		return text.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
