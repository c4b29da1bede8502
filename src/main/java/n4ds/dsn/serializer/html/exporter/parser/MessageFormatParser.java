/*
 * Fills the three template parts with values through java.text.MessageFormat. Each part has its
 * own TreeMap of values. An empty map prints the part's template unchanged, while a non-empty map
 * formats it. The maps are shared by reference: the constructor and the setters store the caller's
 * map, and the getters return the live map, so changes made before print show up in the output.
 */
package n4ds.dsn.serializer.html.exporter.parser;

import java.text.MessageFormat;
import java.util.List;
import java.util.TreeMap;

public abstract class MessageFormatParser extends AbstractDSNParser {
	private TreeMap<Integer,Object> intToValueHeader = new TreeMap<Integer, Object>();
	private TreeMap<Integer,Object> intToValueBody = new TreeMap<Integer, Object>();
	private TreeMap<Integer,Object> intToValueFooter = new TreeMap<Integer, Object>();
	public MessageFormatParser(List<String> templates) {
		super(templates);
	}
	
	/**
	 * Runs the one-argument constructor first, so the templates are already imported. Only
	 * non-null maps replace the empty defaults.
	 */
	public MessageFormatParser(List<String> templates, TreeMap<Integer, Object> intToValueHeader,
   		 TreeMap<Integer, Object> intToValueBody,
   		 TreeMap<Integer, Object> intToValueFooter){
		this(templates);
		if (intToValueHeader!=null) this.intToValueHeader = intToValueHeader; 
		if (intToValueBody!=null) this.intToValueBody = intToValueBody; 
		if (intToValueFooter!=null) this.intToValueFooter = intToValueFooter; 
	}
	
	
	/**
	 * Arguments are the map's values in ascending key order, not indexed by key. With keys 0 and
	 * 2, {1} takes the value of key 2. When the map is empty, the template is not parsed at all,
	 * so a literal {0} or a single quote stays as written.
	 */
	protected String printBody(String result) {
		if(intToValueBody.isEmpty()) {
			return result + getBody();
		}else {
			String format = MessageFormat.format(getBody(),intToValueBody.values().toArray() );
			return result.concat(format); 
		}
	}
	
	protected String printHeader(String result) {
		if(intToValueHeader.isEmpty()) {
			return result + getHeader();
		}else {
			String format = MessageFormat.format(getHeader(),intToValueHeader.values().toArray() );
			return result.concat(format); 
		}
	}
	protected String printFooter(String result) {
		if(intToValueFooter.isEmpty()) {
			return result + getFooter();
		}else {
			String format = MessageFormat.format(getFooter(),intToValueFooter.values().toArray() );
			return result.concat(format); 
		}
	}

	public TreeMap<Integer,Object> getIntToValueHeader() {
		return intToValueHeader;
	}

	public void setIntToValueHeader(TreeMap<Integer,Object> intToValueHeader) {
		this.intToValueHeader = intToValueHeader;
	}
	
	public TreeMap<Integer,Object> getIntToValueBody() {
		return intToValueBody;
	}

	public void setIntToValueBody(TreeMap<Integer,Object> intToValueBody) {
		this.intToValueBody = intToValueBody;
	}
	
	public TreeMap<Integer,Object> getIntToValueFooter() {
		return intToValueFooter;
	}

	public void setIntToValueFooter(TreeMap<Integer, Object> intToValueFooter) {
		this.intToValueFooter = intToValueFooter;
	}
	


}
