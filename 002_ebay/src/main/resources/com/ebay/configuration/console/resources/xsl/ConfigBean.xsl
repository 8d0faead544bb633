<?xml version="1.0" encoding="UTF-8"?>
<!--
  Config bean and config category pages of the admin console.
  Root ViewConfigBean: the bean class, its property values and its category.
  Root ConfigCategoryList: one or more categories with their attributes.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                exclude-result-prefixes="xsi">

  <xsl:include href="ConsoleCommon.xsl"/>

  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:template match="/">
    <xsl:variable name="title">
      <xsl:choose>
        <xsl:when test="ViewConfigBean">Config Bean</xsl:when>
        <xsl:otherwise>Configuration Category</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <html>
      <xsl:call-template name="console-head">
        <xsl:with-param name="title" select="$title"/>
      </xsl:call-template>
      <body class="theme-{*/@theme}">
        <xsl:call-template name="console-header">
          <xsl:with-param name="title" select="$title"/>
        </xsl:call-template>
        <xsl:apply-templates select="ViewConfigBean/ConfigBean | ConfigCategoryList/config-category"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="ConfigBean">
    <div class="component">
      <div class="component-title"><xsl:value-of select="@name"/></div>
      <table class="properties">
        <tr><th>Property</th><th>Value</th></tr>
        <xsl:for-each select="Properties/Property">
          <tr>
            <td class="name"><xsl:value-of select="@name"/></td>
            <td class="value"><xsl:value-of select="@value"/></td>
          </tr>
        </xsl:for-each>
      </table>
      <xsl:apply-templates select="config-category"/>
    </div>
  </xsl:template>

  <xsl:template match="config-category">
    <div class="component">
      <div class="component-title">
        <a href="{$consoleBase}ViewConfigCategoryXml?id={@id}"><xsl:value-of select="@id"/></a>
        <a class="xml-link" href="{$consoleBase}ViewConfigCategoryXml?id={@id}&amp;forceXml=true">xml</a>
      </div>
      <table class="xml-attrs">
        <xsl:for-each select="@*[name() != 'id']">
          <tr><td class="name"><xsl:value-of select="name()"/></td><td><xsl:value-of select="."/></td></tr>
        </xsl:for-each>
      </table>
      <table class="properties">
        <tr>
          <th>Attribute</th><th>Value</th><th>Type</th><th>Readable</th><th>Writable</th>
          <th>Persist policy</th><th>Description</th>
        </tr>
        <xsl:for-each select="attribute">
          <tr>
            <td class="name"><xsl:value-of select="@name"/></td>
            <td class="value"><xsl:value-of select="@value"/></td>
            <td><xsl:value-of select="@type"/></td>
            <td><xsl:value-of select="@isReadable"/></td>
            <td><xsl:value-of select="@isWritable"/></td>
            <td><xsl:value-of select="@persist-policy"/></td>
            <td><xsl:value-of select="@description"/></td>
          </tr>
        </xsl:for-each>
      </table>
    </div>
  </xsl:template>

</xsl:stylesheet>
