/*
 * Assembles a document from up to three template strings, header, body and footer, taken in that
 * order from the list given at construction. print passes an accumulating string through three
 * protected hooks, and subclasses override those hooks to change how each part is rendered. Parts
 * that are absent from the list stay as empty strings.
 */
package n4ds.dsn.serializer.html.exporter.parser;

import java.util.List;

public abstract class AbstractDSNParser{
    private String header = "";
    private String footer = "";
    private String body = "";
    
    private List<String> templates;
    
    public List<String> getTemplates() {
		return templates;
	}

	public AbstractDSNParser(List<String> templates) {
		this.templates= templates;
		// Runs during construction, so an override of importTemplates executes before any field
		// initializers of the subclass have run.
		importTemplates();
	}
  
    /**
     * Positions 0, 1 and 2 map to header, body and footer; entries past index 2 are ignored. The
     * list must not be null.
     */
    protected void importTemplates() {
    	if(!templates.isEmpty()) {
    		setHeader(templates.get(0));
    	}
    	if(templates.size()>1) {
    		setBody(templates.get(1));
    	}
    	if(templates.size()>2) {
    		setFooter(templates.get(2));
    	}
    }
   
    /**
     * Each hook receives the text built so far and returns it extended, so the parts always appear
     * in the order header, body, footer.
     */
    public String print() {
        String result = "";
        result = printHeader(result);
        result = printBody(result);
        result = printFooter(result);
        return result;
    }
    
    protected String printFooter(String result) {
		return result.concat(footer);
	}

	protected String printBody(String result) {
		return result.concat(body);
	}

	protected String printHeader(String result) {
		return result.concat(header);
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
   
   
}
