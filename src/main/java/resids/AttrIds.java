/*
 * Two attribute-id arrays, each with index constants naming its positions. attrsFirst and
 * attrsSecond index attrs, and the seven layoutAttrs constants index layoutAttrs 0 through 6.
 */
package resids;

public final class AttrIds {
  public final static int attrsFirst = 0;

  public final static int attrsSecond = 1;

  public final static int layoutAttrsFirst = 0;

  public final static int layoutAttrsSecond = 1;

  public final static int layoutAttrsThird = 2;

  public final static int layoutAttrsFourth = 3;

  public final static int layoutAttrsFifth = 4;

  public final static int layoutAttrsSixth = 5;

  public final static int layoutAttrsSeventh = 6;

  /**
   * The index constants must stay in step with array order; reordering entries silently changes
   * which id each constant selects.
   */
  public final static int[] attrs = {
	2130969043,
	2130969360
  };

  public final static int[] layoutAttrs = {
	16842931,
	2130969053,
	2130969054,
	2130969055,
	2130969100,
	2130969109,
	2130969110
  };
}
