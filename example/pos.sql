-- Example point-of-sale database for the stand-in engine (H2): the tables and columns that the
-- filters read, a store, a customer, two items, one stored retail sale and two settlement rows.

create table loc_rtl_loc (organization_id int, rtl_loc_id int, store_name varchar(60), alternate_store_nbr varchar(20),
  primary key (organization_id, rtl_loc_id));
create table rws_itm_item (organization_id int, item_id varchar(60), brand_code varchar(30), primary key (organization_id, item_id));
create table crm_party (organization_id int, party_id bigint, first_name varchar(60), last_name varchar(60),
  primary key (organization_id, party_id));
create table crm_party_email (organization_id int, party_id bigint, email_sequence int, email_address varchar(254), primary_flag int,
  primary key (organization_id, party_id, email_sequence));
create table crm_party_telephone (organization_id int, party_id bigint, telephone_type varchar(30), telephone_number varchar(32), primary_flag int,
  primary key (organization_id, party_id, telephone_type));

create table trn_trans (organization_id int, rtl_loc_id int, business_date timestamp, wkstn_id int, trans_seq int,
  trans_statcode varchar(30), trans_typcode varchar(30), primary key (organization_id, rtl_loc_id, business_date, wkstn_id, trans_seq));
create table trl_rtrans (organization_id int, rtl_loc_id int, business_date timestamp, wkstn_id int, trans_seq int,
  cust_party_id bigint, create_date timestamp, create_user_id varchar(30), update_date timestamp, update_user_id varchar(30),
  primary key (organization_id, rtl_loc_id, business_date, wkstn_id, trans_seq));
create table rws_trl_rtrans (organization_id int, rtl_loc_id int, business_date timestamp, wkstn_id int, trans_seq int,
  ia_acct_id varchar(30), ia_program_id varchar(30), consumer_amt decimal(17,2), consumer_tax_amt decimal(17,2),
  primary key (organization_id, rtl_loc_id, business_date, wkstn_id, trans_seq));
create table trl_rtrans_lineitm (organization_id int, rtl_loc_id int, business_date timestamp, wkstn_id int, trans_seq int,
  rtrans_lineitm_seq int, void_flag int, primary key (organization_id, rtl_loc_id, business_date, wkstn_id, trans_seq, rtrans_lineitm_seq));
create table trl_sale_lineitm (organization_id int, rtl_loc_id int, business_date timestamp, wkstn_id int, trans_seq int,
  rtrans_lineitm_seq int, item_id varchar(60), net_quantity decimal(11,4), unit_price decimal(17,2), net_amt decimal(17,2),
  gross_amt decimal(17,2), original_rtl_loc_id int, original_wkstn_id int, original_trans_seq int, original_business_date timestamp,
  primary key (organization_id, rtl_loc_id, business_date, wkstn_id, trans_seq, rtrans_lineitm_seq));
create table trl_sale_tax_lineitm (organization_id int, rtl_loc_id int, business_date timestamp, wkstn_id int, trans_seq int,
  rtrans_lineitm_seq int, sale_tax_lineitm_seq int, tax_amt decimal(17,2), void_flag int,
  primary key (organization_id, rtl_loc_id, business_date, wkstn_id, trans_seq, rtrans_lineitm_seq, sale_tax_lineitm_seq));
create table rws_trl_sale_lineitm (organization_id int, rtl_loc_id int, business_date timestamp, wkstn_id int, trans_seq int,
  rtrans_lineitm_seq int, consumer_amt decimal(17,2), consumer_tax_amt decimal(17,2), payroll_amt decimal(17,2), payroll_deduct_flag int,
  subsidy_amt decimal(17,2), subsidy_tax_amt decimal(17,2), primary key (organization_id, rtl_loc_id, business_date, wkstn_id, trans_seq, rtrans_lineitm_seq));
create table ttr_tndr_lineitm (organization_id int, rtl_loc_id int, business_date timestamp, wkstn_id int, trans_seq int,
  rtrans_lineitm_seq int, tndr_id varchar(60), amt decimal(17,2), serial_nbr varchar(60),
  primary key (organization_id, rtl_loc_id, business_date, wkstn_id, trans_seq, rtrans_lineitm_seq));
create table ttr_credit_debit_tndr_lineitm (organization_id int, rtl_loc_id int, business_date timestamp, wkstn_id int, trans_seq int,
  rtrans_lineitm_seq int, auth_nbr varchar(30), primary key (organization_id, rtl_loc_id, business_date, wkstn_id, trans_seq, rtrans_lineitm_seq));

create table rws_ia_vendor_settlement_data (organization_id int, rtl_loc_id int, business_date timestamp, wkstn_id int, trans_seq int,
  ia_acct_id varchar(30), ia_program_id varchar(30), settlement_amt decimal(17,2),
  primary key (organization_id, rtl_loc_id, business_date, wkstn_id, trans_seq));
-- od nodes also fill brand_code, alternate_store_nbr and source_node_id
create table inv_stock_ledger_acct (organization_id int, rtl_loc_id int, inv_location_id varchar(60), bucket_id varchar(60), item_id varchar(60),
  unitcount decimal(14,4), brand_code varchar(30), alternate_store_nbr varchar(20), source_node_id varchar(50),
  primary key (organization_id, rtl_loc_id, inv_location_id, bucket_id, item_id));

insert into loc_rtl_loc values (1, 101, 'Main Street', 'S0101');
insert into rws_itm_item values (1, 'SKU-100', 'ACME'), (1, 'SKU-200', 'GLOBEX');
insert into crm_party values (1, 5001, 'Ada', 'Lovelace');
insert into crm_party_email values (1, 5001, 1, 'ada@example.com', 1);
insert into crm_party_telephone values (1, 5001, 'HOME', '555-0100', 1);

-- retail sale 101-1-1 of 2026-12-01: line 1 sells SKU-100 with tax, line 2 is voided, line 3 is a card tender
insert into trn_trans values (1, 101, '2026-12-01', 1, 1, 'COMPLETE', 'RETAIL_SALE');
insert into trl_rtrans values (1, 101, '2026-12-01', 1, 1, 5001, '2026-12-01 10:15:00', 'cashier', '2026-12-01 10:16:00', 'cashier');
insert into rws_trl_rtrans values (1, 101, '2026-12-01', 1, 1, 'ACCT-9', 'PROG-3', 20.00, 1.60);
insert into trl_rtrans_lineitm values (1, 101, '2026-12-01', 1, 1, 1, 0), (1, 101, '2026-12-01', 1, 1, 2, 1), (1, 101, '2026-12-01', 1, 1, 3, 0);
insert into trl_sale_lineitm values (1, 101, '2026-12-01', 1, 1, 1, 'SKU-100', 2, 10.00, 20.00, 20.00, null, null, null, null),
  (1, 101, '2026-12-01', 1, 1, 2, 'SKU-200', 1, 5.00, 5.00, 5.00, null, null, null, null);
insert into trl_sale_tax_lineitm values (1, 101, '2026-12-01', 1, 1, 1, 1, 1.60, 0), (1, 101, '2026-12-01', 1, 1, 2, 1, 0.40, 0);
insert into rws_trl_sale_lineitm values (1, 101, '2026-12-01', 1, 1, 1, 20.00, 1.60, 0.00, 0, 0.00, 0.00);
insert into ttr_tndr_lineitm values (1, 101, '2026-12-01', 1, 1, 3, 'VISA', 21.60, null);
insert into ttr_credit_debit_tndr_lineitm values (1, 101, '2026-12-01', 1, 1, 3, 'AUTH-777');

insert into rws_ia_vendor_settlement_data values (1, 101, '2026-12-01', 1, 1, 'ACCT-9', 'PROG-3', 21.60),
  (1, 101, '2026-12-01', 1, 2, 'ACCT-9', 'PROG-3', 8.10);
