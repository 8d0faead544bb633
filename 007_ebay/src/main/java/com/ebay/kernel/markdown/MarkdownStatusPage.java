/*
 * Renders markdown state managers as nested XML for a component status page. The public renderXml
 * picks a display mode from the request parameters, writes a root element, then walks the managers
 * sorted by name. It keeps only the fixed manager, or the subsystems named in the request, and
 * writes each kept manager's states sorted by string id, with optional attribute blocks. Each
 * start element is closed in a finally block, so the nesting stays balanced even when a write
 * throws partway.
 */
package com.ebay.kernel.markdown;

import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.util.StringUtils;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Status page for Markdown component.
 */
final class MarkdownStatusPage implements IComponentStatusXml
{
    static final String MARKDOWN_PAGE_XSL_NAME = "MarkdownStatusPage.xsl";

    /**
     * When non-null, only this manager is rendered and the subsystem parameter is ignored; when
     * null, every manager known to the factory is eligible.
     */
    private final MarkdownStateManagerInfo m_fixedMgr;
    private final String m_name;
    private final String m_elemPrefix;
    /**
     * When true, attribute blocks are written for every state; when false, only for alert states
     * or when the request carries add_attrs.
     */
    private final boolean m_alwaysIncludeAttrs;
    
    /**
     * Builds the unrestricted page: all managers, unprefixed element names, and attributes opt-in.
     */
    MarkdownStatusPage()
    {
        m_fixedMgr = null;
        m_name = "MarkdownStatus";
        m_elemPrefix = "";
        m_alwaysIncludeAttrs = false;
    }

    /**
     * The prefix is prepended only to the MarkdownState_Root, MarkdownState_Subsystem and
     * MarkdownState elements, not to Attrs or the CData children. A null manager is rejected
     * because it would silently turn this into an unrestricted page.
     */
    MarkdownStatusPage(MarkdownStateManagerInfo mgr, String name, String elemPrefix)
    {
        if (mgr == null || name == null || elemPrefix == null) {
            throw new NullPointerException();
        }
        m_fixedMgr = mgr;
        m_name = name;
        m_elemPrefix = elemPrefix;
        m_alwaysIncludeAttrs = true;
    }
    
    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public String getAlias()
    {
        return null;
    }

    @Override
    public String getStatus()
    {
        return "Created";
    }

    @Override
    public List getProperties()
    {
        return Collections.emptyList();
    }

    @Override
    public void renderXml(IXmlStreamWriter writer, 
                          Map<String,String> params)
    {
        // Only the presence of a key matters, not its value, and the first match in this order
        // wins: params holding both admin and all yield ALL.
        if (params.containsKey("all")) {
            renderXml(writer, params, MarkdownDisplayTypeEnum.ALL);
        } else if (params.containsKey("admin_and_alerts")) {
            renderXml(writer, params, MarkdownDisplayTypeEnum.ADMIN_AND_ALERTS);
        } else if (params.containsKey("admin")) {
            renderXml(writer, params, MarkdownDisplayTypeEnum.ADMIN);
        } else {
            // Default is to only show alerts.
            renderXml(writer, params, MarkdownDisplayTypeEnum.ALERTS);
        }
    }

    private void renderXml(IXmlStreamWriter writer, 
                           Map<String,String> params,
                           MarkdownDisplayTypeEnum displayType)
    {
        // Maps the display type back to its parameter key so the root's display_mode attribute
        // echoes the mode actually used.
        String displayModeStr;
        if (displayType == MarkdownDisplayTypeEnum.ALL) {
            displayModeStr = "all";
        } else if (displayType == MarkdownDisplayTypeEnum.ADMIN) {
            displayModeStr = "admin";
        } else if (displayType == MarkdownDisplayTypeEnum.ADMIN_AND_ALERTS) {
            displayModeStr = "admin_and_alerts";
        } else {
            displayModeStr = "alerts";
        }

        // If subsystem param is present, limit output to just those subsystem(s).
        // Unless param is missing or yields no names, subsystems will be a non-null list
        // consisting of 1 or more subsystem names.
        // If this controller is limited to a single subystem, then ignore the
        // subsystem param.
        List<String> selectedSubsystems = null;

        // For example, subsystem=search,cart keeps only managers whose name exactly equals one of
        // those two strings, because List.contains uses equals.
        if (m_fixedMgr == null) {
            String subsystemName = params.get("subsystem");
            if (subsystemName != null) {
                selectedSubsystems = StringUtils.splitStr(subsystemName, ',', true);

                // An empty split result is treated as no filter rather than as a filter that
                // matches nothing.
                if (selectedSubsystems.isEmpty()) {
                    selectedSubsystems = null;
                }
            }
        }

        boolean includeAttrs = m_alwaysIncludeAttrs || params.containsKey("add_attrs");

        // The root element is written even when no manager matches, giving a root that carries
        // only display_mode.
        writer.writeStartElement(m_elemPrefix + "MarkdownState_Root");
        try {
            writer.writeAttribute("display_mode", displayModeStr);

            // Sorted to provide stability in the output.
            MarkdownStateManagerInfo[] mgrs = getSortedManagers();

            for (int i = 0; i < mgrs.length; i++) {
                MarkdownStateManagerInfo mgrInfo = mgrs[i];

                // The manager is matched by identity, so the fixed manager must be the same object
                // the factory returns; an equal but distinct instance would render no subsystem.
                if (m_fixedMgr == null || m_fixedMgr == mgrInfo) {
                    String mgrName = mgrInfo.getName();
                    if (selectedSubsystems == null || selectedSubsystems.contains(mgrName)) {
                        writer.writeStartElement(m_elemPrefix + "MarkdownState_Subsystem");
                        try {
                            writer.writeAttribute("name", mgrName);

                            String displayName = mgrInfo.getDisplayName();
                            // Falls back to the internal name so displayName is never written as
                            // null.
                            if (displayName == null) {
                                displayName = mgrInfo.getName();
                            }
                            XmlStreamUtil.writeChildCData(writer, "displayName", displayName);

                            renderManagerStates(writer, params, mgrInfo, displayType, includeAttrs);
                        }
                        finally {
                            writer.writeEndElement();
                        }
                    }
                }
            }
        }
        finally {
            writer.writeEndElement();
        }
    }

    /**
     * Render all states within given container.
     *
     * @param writer to write page out to.
     * @param params HTTP request params.
     * @param mgrInfo container to write states for.
     * @param displayType type of markdown states to display.
     * @param includeAttrs true to include state attributes.
     */
    private void renderManagerStates(IXmlStreamWriter writer, 
                                     Map<String,String> params,
                                     MarkdownStateManagerInfo mgrInfo, 
                                     MarkdownDisplayTypeEnum displayType,
                                     boolean includeAttrs)
    {
        Collection<MarkdownStateSnapshot> states;

        try {
            // Each display type maps to one state query on the manager; ALERTS is also the
            // fallback for any other value.
            if (displayType == MarkdownDisplayTypeEnum.ALL) {
                states = mgrInfo.getManager().getAllKnownStates();
            } else if (displayType == MarkdownDisplayTypeEnum.ADMIN) {
                states = mgrInfo.getManager().getAdminStates();
            } else if (displayType == MarkdownDisplayTypeEnum.ADMIN_AND_ALERTS) {
                states = mgrInfo.getManager().getAdminAndAlertStates();
            } else {
                states = mgrInfo.getManager().getAlerts();
            }
        }
        catch (Exception e) {
            // A failing query writes an error element inside this subsystem and skips only this
            // manager; the remaining managers still render. The label reads getAllStates whatever
            // display type was requested.
            XmlStreamUtil.renderErrorXml(writer, "Error", mgrInfo.getName() + ".getAllStates", e);
            return;
        }

        // With no states, the subsystem element holds only its name attribute and displayName.
        if (states == null || states.isEmpty()) {
            return;
        }

        MarkdownStateSnapshot[] states2 = sortStates(states);
        for (int i = 0; i < states2.length; i++) {
            MarkdownStateSnapshot state = states2[i];
            renderState(writer, state, mgrInfo, displayType, includeAttrs);
        }
    }

    private void renderState(IXmlStreamWriter writer, 
                             MarkdownStateSnapshot state, 
                             MarkdownStateManagerInfo mgrInfo, 
                             MarkdownDisplayTypeEnum displayType,
                             boolean includeAttrs)
    {
        writer.writeStartElement(m_elemPrefix + "MarkdownState");
        try {
            IMarkdownStateId id = state.getId();
            writer.writeAttribute("id", id.getStringId());

            if (state.isAlert()) {
                writer.writeAttribute("alert", "true");  
                if (state.isProgramAlert()) {
                    writer.writeAttribute("program_alert", "true");  
                }
                // Alert states force attributes on; reassigning the parameter affects only this
                // state, not its siblings.
                includeAttrs = true;
            }

            writer.writeAttribute("config_id", mgrInfo.getConfigId());

            XmlStreamUtil.writeChildCData(writer, "status", state.getStatus());

            String reason = state.getReason();
            if (reason != null) {
                XmlStreamUtil.writeChildCData(writer, "reason", reason);
            }

            if (includeAttrs) {
                writeStateAttrs(writer, state);                
            }
        }
        finally {
            writer.writeEndElement();
        }
    }

    private void writeStateAttrs(IXmlStreamWriter writer, MarkdownStateSnapshot state)
    {
        Map<String,String> attrs = state.getAttrs();

        if (attrs == null) {
            return;
        }

        // Don't show the null attr
        if (attrs.containsKey(null)) {
            attrs = new HashMap<String,String>(attrs);
            attrs.remove(null);
        }

        // The emptiness check runs after the null key is removed, so a map holding only that key
        // writes no Attrs element.
        if (attrs.isEmpty()) {
            return;
        }

        writer.writeStartElement("Attrs");
        try {
            // Sort to keep order stable
            String[] names = sortStrings(attrs.keySet());
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                String value = attrs.get(name);
                // A null value is written as empty CData so that the attribute name still appears.
                if (value == null) {
                    value = "";
                }
                // Each attribute name becomes an element name, so names must be valid XML element
                // names.
                XmlStreamUtil.writeChildCData(writer, name, value);
            }
        }
        finally {
            writer.writeEndElement();
        }
    }

    /**
     * Get all containers, sorted by name.
     */
    private MarkdownStateManagerInfo[] getSortedManagers()
    {
        // The manager list is fetched from the factory on every render, so newly registered
        // managers appear on the next request.
        Collection<MarkdownStateManagerInfo> mgrs = MarkdownStateManagerFactory.getAllManagerInfos();
        MarkdownStateManagerInfo[] result = mgrs.toArray(new MarkdownStateManagerInfo[mgrs.size()]);
        Arrays.sort(result, new MarkdownStateManagerComparator());
        return result;
    }

    private String[] sortStrings(Collection<String> strs)
    {
        // Uses natural String order, which is case-sensitive: "Zeta" sorts before "alpha".
        String[] result = strs.toArray(new String[strs.size()]);
        Arrays.sort(result);
        return result;
    }

    private MarkdownStateSnapshot[] sortStates(Collection<MarkdownStateSnapshot> states)
    {
        MarkdownStateSnapshot[] result = states.toArray(new MarkdownStateSnapshot[states.size()]);
        Arrays.sort(result, new MarkdownStateComparator());
        return result;
    }

    /**
     * Selects which of the manager's state queries feeds the page.
     */
    private enum MarkdownDisplayTypeEnum
    {
        ALL,
        ADMIN,
        ALERTS,
        ADMIN_AND_ALERTS
    }

    /**
     * Comparator used to sort containers (MarkdownStateManagerInfo objects) by name.
     */
    private static class MarkdownStateManagerComparator implements Comparator<MarkdownStateManagerInfo>

    {
        @Override
        public int compare(MarkdownStateManagerInfo obj1, MarkdownStateManagerInfo obj2)
        {
            String name1 = obj1.getName();
            String name2 = obj2.getName();
            // Names must be non-null, or compareTo throws and the whole render aborts.
            return name1.compareTo(name2);
        }
    }

    /**
     * Comparator used to sort states (MarkdownStateSnapshot objects) by string id.
     */
    private static class MarkdownStateComparator implements Comparator<MarkdownStateSnapshot>
    {
        @Override
        public int compare(MarkdownStateSnapshot obj1, MarkdownStateSnapshot obj2)
        {
            String name1 = obj1.getId().getStringId();
            String name2 = obj2.getId().getStringId();
            // As with manager names, a null string id would throw here and abort rendering of that
            // manager's states.
            return name1.compareTo(name2);
        }
    }
}
