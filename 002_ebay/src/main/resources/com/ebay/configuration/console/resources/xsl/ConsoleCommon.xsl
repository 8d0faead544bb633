<?xml version="1.0" encoding="UTF-8"?>
<!--
  Templates shared by the admin console pages.
  ValidateInternals.xsl receives them through ValidateInternalsDefInclude.txt (the console merges
  the top-level templates of the listed files into it); ConfigBean.xsl and
  ConfigCategorySearch.xsl include this file.

  Every console page document has a root element whose xsi:noNamespaceSchemaLocation is the
  absolute URL of its schema below the console servlet ("<console>/resources/xsd/..."); the part
  before "resources/" is the console URL that links are built on.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                exclude-result-prefixes="xsi">

  <!-- URL of the console servlet, ending in '/' (empty if the page does not say). -->
  <xsl:variable name="consoleBase" select="substring-before(/*/@xsi:noNamespaceSchemaLocation, 'resources/')"/>

  <!-- The <head> of a console page. -->
  <xsl:template name="console-head">
    <xsl:param name="title"/>
    <head>
      <meta http-equiv="Pragma" content="no-cache"/>
      <meta http-equiv="Cache-Control" content="no-cache"/>
      <title>Administration Console - <xsl:value-of select="$title"/></title>
      <link rel="stylesheet" type="text/css" href="{$consoleBase}resources/css/ValidateInternals.css"/>
    </head>
  </xsl:template>

  <!-- Page banner: title, place holders and header tabs of the root element. -->
  <xsl:template name="console-header">
    <xsl:param name="title"/>
    <div class="console-header">
      <a href="{$consoleBase}ValidateInternals" class="console-title">Administration Console</a>
      <span class="page-title"><xsl:value-of select="$title"/></span>
      <xsl:for-each select="/*/PlaceHolder[@type='HeaderPH']">
        <div class="placeholder-header"><xsl:value-of select="."/></div>
      </xsl:for-each>
      <xsl:for-each select="/*/PlaceHolder[@type='UserMessage']">
        <div class="placeholder-message"><xsl:value-of select="."/></div>
      </xsl:for-each>
    </div>
    <xsl:if test="/*/HeaderTabs/HeaderTab">
      <ul class="console-tabs">
        <li><a href="{$consoleBase}ValidateInternals">Validate Internals</a></li>
        <xsl:for-each select="/*/HeaderTabs/HeaderTab">
          <li><a href="{$consoleBase}{@target}"><xsl:value-of select="@title"/></a></li>
        </xsl:for-each>
      </ul>
    </xsl:if>
  </xsl:template>

  <!--
    Any element a component writes that no component stylesheet handles: its name, its
    attributes, its text, then its children. Children that are all alike (same name, no
    children of their own) are shown as one table.
  -->
  <xsl:template match="*" priority="-1">
    <div class="xml-node">
      <div class="xml-name"><xsl:value-of select="name()"/></div>
      <xsl:if test="@*">
        <table class="xml-attrs">
          <xsl:for-each select="@*">
            <tr><td class="name"><xsl:value-of select="name()"/></td><td><xsl:value-of select="."/></td></tr>
          </xsl:for-each>
        </table>
      </xsl:if>
      <xsl:if test="normalize-space(text())">
        <pre class="xml-text"><xsl:for-each select="text()"><xsl:value-of select="."/></xsl:for-each></pre>
      </xsl:if>
      <xsl:choose>
        <xsl:when test="count(*) &gt; 1 and not(*/*) and count(*) = count(*[name() = name(../*[1])])">
          <xsl:call-template name="xml-table"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:apply-templates select="*"/>
        </xsl:otherwise>
      </xsl:choose>
    </div>
  </xsl:template>

  <!-- The children of the current element as rows; columns are the first child's attributes. -->
  <xsl:template name="xml-table">
    <xsl:variable name="withText" select="*[normalize-space(.)]"/>
    <table class="xml-table">
      <tr>
        <xsl:for-each select="*[1]/@*"><th><xsl:value-of select="name()"/></th></xsl:for-each>
        <xsl:if test="$withText"><th><xsl:value-of select="name(*[1])"/></th></xsl:if>
      </tr>
      <xsl:for-each select="*">
        <xsl:variable name="row" select="."/>
        <tr>
          <xsl:for-each select="../*[1]/@*">
            <td><xsl:value-of select="$row/@*[name() = name(current())]"/></td>
          </xsl:for-each>
          <xsl:if test="$withText"><td><pre class="xml-text"><xsl:value-of select="$row"/></pre></td></xsl:if>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
