<?xml version="1.0" encoding="UTF-8"?>
<!--
  Templates of the markdown status pages (MarkdownStatusPage) for the admin console's
  ValidateInternals page, which merges them in. The page XML is
    <prefix>MarkdownState_Root display_mode=...>
      <prefix>MarkdownState_Subsystem name=...> <displayName/>
        <prefix>MarkdownState id alert program_alert config_id> <status/> <reason/> <Attrs/>
  where prefix is empty for the "MarkdownStatus" page and set per page for the pages of single
  managers, so the templates match on the end of the element names.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <!-- Root: the display mode and links to the other modes. -->
  <xsl:template match="*[substring(name(), string-length(name()) - 17) = 'MarkdownState_Root']">
    <xsl:variable name="component" select="ancestor::Component[1]/@name"/>
    <div class="markdown">
      <div class="markdown-modes">
        Showing: <b><xsl:value-of select="@display_mode"/></b>
        <xsl:text> | show </xsl:text>
        <a href="ValidateInternals?component={$component}">alerts</a>
        <xsl:text>, </xsl:text>
        <a href="ValidateInternals?component={$component}&amp;admin=true">admin</a>
        <xsl:text>, </xsl:text>
        <a href="ValidateInternals?component={$component}&amp;admin_and_alerts=true">admin and alerts</a>
        <xsl:text>, </xsl:text>
        <a href="ValidateInternals?component={$component}&amp;all=true">all</a>
      </div>
      <xsl:if test="not(*)">
        <div>No markdown managers.</div>
      </xsl:if>
      <xsl:apply-templates select="*"/>
    </div>
  </xsl:template>

  <!-- One markdown manager (subsystem) and its states. -->
  <xsl:template match="*[substring(name(), string-length(name()) - 22) = 'MarkdownState_Subsystem']">
    <div class="xml-node">
      <div class="xml-name">
        <xsl:value-of select="displayName"/>
        <xsl:if test="displayName != @name"> (<xsl:value-of select="@name"/>)</xsl:if>
      </div>
      <xsl:variable name="states" select="*[substring(name(), string-length(name()) - 12) = 'MarkdownState']"/>
      <xsl:choose>
        <xsl:when test="$states">
          <table class="xml-table">
            <tr><th>Id</th><th>Status</th><th>Reason</th><th>Alert</th><th>Config</th><th>Attributes</th></tr>
            <xsl:for-each select="$states">
              <tr>
                <xsl:if test="@alert = 'true'"><xsl:attribute name="class">alert</xsl:attribute></xsl:if>
                <td><xsl:value-of select="@id"/></td>
                <td><xsl:value-of select="status"/></td>
                <td><xsl:value-of select="reason"/></td>
                <td>
                  <xsl:choose>
                    <xsl:when test="@program_alert = 'true'">program alert</xsl:when>
                    <xsl:when test="@alert = 'true'">alert</xsl:when>
                  </xsl:choose>
                </td>
                <td><xsl:value-of select="@config_id"/></td>
                <td>
                  <xsl:for-each select="Attrs/*">
                    <div><xsl:value-of select="name()"/>: <xsl:value-of select="."/></div>
                  </xsl:for-each>
                </td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:when>
        <xsl:otherwise>
          <div>No states to show.</div>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:apply-templates select="Error"/>
    </div>
  </xsl:template>

</xsl:stylesheet>
