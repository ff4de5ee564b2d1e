/*
 * Wraps one URL string, stored once and returned unchanged.
 */
package tr.brirovex.istanbul.galliard.model;

public class SliderData {
	  private String url;

	      public SliderData(String url) {

	    	  this.url = url;
	      }

	      public String getUrl() { return url; }

}
