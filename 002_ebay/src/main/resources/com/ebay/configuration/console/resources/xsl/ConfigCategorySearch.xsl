<?xml version="1.0" encoding="UTF-8"?>
<!--
  Config category search page of the admin console (root ConfigCategorySearch): a search form
  and the ids of the categories that match the query, each linked to its category page.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                exclude-result-prefixes="xsi">

  <xsl:include href="ConsoleCommon.xsl"/>

  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:template match="/">
    <html>
      <xsl:call-template name="console-head">
        <xsl:with-param name="title">Configuration Categories</xsl:with-param>
      </xsl:call-template>
      <body class="theme-{ConfigCategorySearch/@theme}">
        <xsl:call-template name="console-header">
          <xsl:with-param name="title">Configuration Categories</xsl:with-param>
        </xsl:call-template>
        <xsl:apply-templates select="ConfigCategorySearch"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="ConfigCategorySearch">
    <form class="search-form" method="get" action="{$consoleBase}ConfigCategorySearch">
      Query: <input type="text" name="Query" size="60" value="{@query}"/>
      <input type="submit" value="Search"/>
    </form>
    <div class="search-count">
      <xsl:value-of select="count(ConfigCategory)"/> categories match "<xsl:value-of select="@query"/>"
    </div>
    <table class="properties">
      <xsl:for-each select="ConfigCategory">
        <xsl:sort select="@id"/>
        <tr>
          <td class="value">
            <a href="{$consoleBase}ViewConfigCategoryXml?id={@id}"><xsl:value-of select="@id"/></a>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
