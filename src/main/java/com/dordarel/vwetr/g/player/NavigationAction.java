package com.dordarel.vwetr.g.player;

/**
 * The Enummeration for the NavigationAction value. <br>
 */
public enum NavigationAction {
  
  /**
   * Labels are lowercase, but fromLabel ignores case, so "Close" also matches CLOSE.
   */
  NONE("none"), CLOSE("close"), BACK("back"),
  FORWARD("forward"), REFRESH("refresh");

  private String label;

  private NavigationAction(String label) {
    this.label = label;
  }

  public final String getLabel() {
    return label;
  }
  
  /**
   * Getting an instance of the enumerated types of the <code>value</code>
   * parameter, compared case-insensitively with the labels.
   * 
   * @param value
   *          label of the enum constant
   * @return An instance of the enumerated types by the <code>value</code>
   *         parameter, or null if there is none.
   */
  public static NavigationAction fromLabel(String value) {
    
    // A null or unknown label yields null rather than an exception, so callers must check the
    // result.
    if(value != null) {
      for (NavigationAction buttonProperty : NavigationAction.values()) {
        
        if (value.equalsIgnoreCase(buttonProperty.label)) {
          return buttonProperty;
        }
      }
    }

    return null;
  }
}
