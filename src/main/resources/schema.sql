-- MySQL tables read by the tools: sanctioned services per domain (AppPreprocessJob) and the
-- gateway inventory (GatewayList).
CREATE TABLE IF NOT EXISTS domain_sanction_services (
  domain_id VARCHAR(64) NOT NULL,
  service_name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS gateway_inventories (
  domain_id VARCHAR(64) NOT NULL,
  node_handle VARCHAR(255) NOT NULL,
  created_at DATETIME,
  system_status VARCHAR(32)
);
