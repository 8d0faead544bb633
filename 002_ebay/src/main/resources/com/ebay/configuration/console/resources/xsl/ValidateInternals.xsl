<?xml version="1.0" encoding="UTF-8"?>
<!--
  ValidateInternals page of the admin console: every requested component status as a box with
  its name, alias and status, the XML the component wrote and its property tables.

  This file is served through the console resource handler, which replaces the marker below
  (at stylesheet top level) with the templates of ValidateInternalsDefInclude.txt, of
  WEB-INF/xml/ValidateInternalsInclude.txt and of the XSL template of every registered
  component. Those templates match the elements their components write; elements that no
  template matches are shown by the generic templates of ConsoleCommon.xsl. Until the marker is
  replaced this file is not well-formed XML.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                exclude-result-prefixes="xsi">

  <xsl:output method="html" encoding="UTF-8" indent="no"/>

<$$VI_INCLUDES$$>

  <xsl:template match="/">
    <html>
      <xsl:call-template name="console-head">
        <xsl:with-param name="title">Validate Internals</xsl:with-param>
      </xsl:call-template>
      <body class="theme-{ValidateInternals/@theme}">
        <xsl:call-template name="console-header">
          <xsl:with-param name="title">Validate Internals</xsl:with-param>
        </xsl:call-template>
        <form class="component-form" method="get" action="{$consoleBase}ValidateInternals">
          Component: <input type="text" name="component" size="40"/>
          <input type="submit" value="Show"/>
          <a href="{$consoleBase}ValidateInternals?component=all">All components</a>
        </form>
        <xsl:apply-templates select="ValidateInternals/Component"/>
      </body>
    </html>
  </xsl:template>

  <!-- One component status. -->
  <xsl:template match="Component">
    <div class="component">
      <xsl:attribute name="id">component-<xsl:value-of select="translate(@name, ' ', '_')"/></xsl:attribute>
      <div class="component-title">
        <a href="{$consoleBase}ValidateInternals?component={@name}"><xsl:value-of select="@name"/></a>
        <xsl:if test="@alias and @alias != @name">
          <span class="alias"> (<xsl:value-of select="@alias"/>)</span>
        </xsl:if>
        <xsl:if test="@status">
          <span class="status"><xsl:value-of select="@status"/></span>
        </xsl:if>
        <a class="xml-link" href="{$consoleBase}ValidateInternals?component={@name}&amp;forceXml=true">xml</a>
      </div>
      <xsl:apply-templates select="*[not(self::Properties)]"/>
      <xsl:apply-templates select="Properties"/>
    </div>
  </xsl:template>

  <!-- The component named ERROR lists requested components that are not registered. -->
  <xsl:template match="Component[@name='ERROR']">
    <div class="component error">
      <div class="component-title">Error</div>
      <xsl:for-each select="Properties/Property">
        <div class="error-text"><xsl:value-of select="."/></div>
      </xsl:for-each>
    </div>
  </xsl:template>

  <!-- One property map of a component. -->
  <xsl:template match="Properties">
    <table class="properties">
      <xsl:for-each select="Property">
        <tr>
          <td class="name"><xsl:value-of select="@name"/></td>
          <td class="value">
            <xsl:choose>
              <xsl:when test="@href"><a href="{@href}"><xsl:value-of select="."/></a></xsl:when>
              <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
            </xsl:choose>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
