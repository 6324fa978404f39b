// Stand-in for the Radaee PDF library's page view type (see com.radaee.pdf.Document); it is only
// named in listener callbacks.
package com.radaee.view;

public class ViewPage {
}
