<?xml version="1.0" encoding="UTF-8"?>
<!--
  Status page of the CAL client (JavaCalService.MasterStatus): one row per JavaCalService
  instance, with the CAL server it writes to, the connection state and GOOD / BAD / IFY.
  Input: <Component name="com.ebay.kernel.cal.java.JavaCalService"> with one <Properties> element
  per instance, each holding <Property name="instance|host|state|status">.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="Component[@name='com.ebay.kernel.cal.java.JavaCalService']">
    <table border="1" cellspacing="0" cellpadding="2">
      <caption>CAL client connections</caption>
      <tr>
        <th>Instance</th>
        <th>CAL server</th>
        <th>State</th>
        <th>Status</th>
      </tr>
      <xsl:for-each select="Properties">
        <tr>
          <td><xsl:value-of select="Property[@name='instance']"/></td>
          <td><xsl:value-of select="Property[@name='host']"/></td>
          <td><xsl:value-of select="Property[@name='state']"/></td>
          <td>
            <xsl:choose>
              <xsl:when test="Property[@name='status'] = 'GOOD'">
                <font color="green"><xsl:value-of select="Property[@name='status']"/></font>
              </xsl:when>
              <xsl:when test="Property[@name='status'] = 'BAD'">
                <font color="red"><xsl:value-of select="Property[@name='status']"/></font>
              </xsl:when>
              <xsl:otherwise>
                <font color="orange"><xsl:value-of select="Property[@name='status']"/></font>
              </xsl:otherwise>
            </xsl:choose>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

</xsl:stylesheet>
