-- The tax databases the gateway reads and writes, in their plainest working form.
-- Loads again and again: mariadb < schema.sql
CREATE DATABASE IF NOT EXISTS dbo;
CREATE DATABASE IF NOT EXISTS IPROTAXPBB;
CREATE DATABASE IF NOT EXISTS IPROTAXREF;

-- STS bills, paid through UpdatePembayaranBank and reversed by PemrosesReversal.
CREATE TABLE IF NOT EXISTS dbo.STS_History (
    No_STS VARCHAR(21) NOT NULL PRIMARY KEY,
    tbltransaksiesptpd_npwpd VARCHAR(25),
    tbltransaksiesptpd_namaobyek VARCHAR(30),
    tbltransaksiesptpd_alamatobyek VARCHAR(45),
    tbltransaksiesptpd_koderekening VARCHAR(9),
    tbltransaksiesptpd_namarekening VARCHAR(50),
    tbltransaksiesptpd_tglmasaawal DATE,
    tbltransaksiesptpd_tgljatuhtempo DATE,
    tbltransaksiesptpd_tahunpajak CHAR(4),
    tbltransaksiesptpd_pajak DECIMAL(15, 2) NOT NULL DEFAULT 0,
    tbltransaksiesptpd_rupiahbunga DECIMAL(15, 2) NOT NULL DEFAULT 0,
    Status_Bayar INT NOT NULL DEFAULT 0,
    Tgl_Bayar DATE,
    Nama_Channel VARCHAR(10),
    Kode_Pengesahan VARCHAR(16),
    Kode_Cab VARCHAR(3),
    kode_terminal VARCHAR(8)
);

-- PBB assessments, one a tax object (NOP) and year.
CREATE TABLE IF NOT EXISTS IPROTAXPBB.SPPT (
    KD_PROPINSI CHAR(2) NOT NULL,
    KD_DATI2 CHAR(2) NOT NULL,
    KD_KECAMATAN CHAR(3) NOT NULL,
    KD_KELURAHAN CHAR(3) NOT NULL,
    KD_BLOK CHAR(3) NOT NULL,
    NO_URUT CHAR(4) NOT NULL,
    KD_JNS_OP CHAR(1) NOT NULL,
    THN_PAJAK_SPPT CHAR(4) NOT NULL,
    NM_WP_SPPT VARCHAR(30),
    JLN_OP_SPPT VARCHAR(30),
    TGL_JATUH_TEMPO_SPPT DATE NOT NULL,
    PBB_YG_HRS_DIBAYAR_SPPT BIGINT NOT NULL DEFAULT 0,
    STATUS_PEMBAYARAN_SPPT CHAR(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (KD_PROPINSI, KD_DATI2, KD_KECAMATAN, KD_KELURAHAN, KD_BLOK, NO_URUT, KD_JNS_OP, THN_PAJAK_SPPT)
);

CREATE TABLE IF NOT EXISTS IPROTAXPBB.PEMBAYARAN_SPPT (
    KD_PROPINSI CHAR(2) NOT NULL,
    KD_DATI2 CHAR(2) NOT NULL,
    KD_KECAMATAN CHAR(3) NOT NULL,
    KD_KELURAHAN CHAR(3) NOT NULL,
    KD_BLOK CHAR(3) NOT NULL,
    NO_URUT CHAR(4) NOT NULL,
    KD_JNS_OP CHAR(1) NOT NULL,
    THN_PAJAK_SPPT CHAR(4) NOT NULL,
    JML_PBB_YG_DIBAYAR BIGINT NOT NULL DEFAULT 0,
    JML_DENDA_SPPT BIGINT NOT NULL DEFAULT 0,
    NO_TRANSAKSI_BYR_SPPT_BANK VARCHAR(30)
);

CREATE TABLE IF NOT EXISTS IPROTAXPBB.DENDA_ADM_SPPT (
    KD_PROPINSI CHAR(2) NOT NULL,
    KD_DATI2 CHAR(2) NOT NULL,
    KD_KECAMATAN_PEMOHON CHAR(3) NOT NULL,
    KD_KELURAHAN_PEMOHON CHAR(3) NOT NULL,
    KD_BLOK_PEMOHON CHAR(3) NOT NULL,
    NO_URUT_PEMOHON CHAR(4) NOT NULL,
    KD_JNS_OP_PEMOHON CHAR(1) NOT NULL,
    THN_PAJAK_PERMOHONAN CHAR(4) NOT NULL,
    JML_POKOK_DENDA BIGINT NOT NULL DEFAULT 0,
    JML_PENGURANGAN_DENDA BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS IPROTAXREF.REF_KECAMATAN (
    KD_PROPINSI CHAR(2) NOT NULL,
    KD_DATI2 CHAR(2) NOT NULL,
    KD_KECAMATAN CHAR(3) NOT NULL,
    NM_KECAMATAN VARCHAR(30),
    PRIMARY KEY (KD_PROPINSI, KD_DATI2, KD_KECAMATAN)
);

CREATE TABLE IF NOT EXISTS IPROTAXREF.REF_KELURAHAN (
    KD_PROPINSI CHAR(2) NOT NULL,
    KD_DATI2 CHAR(2) NOT NULL,
    KD_KECAMATAN CHAR(3) NOT NULL,
    KD_KELURAHAN CHAR(3) NOT NULL,
    NM_KELURAHAN VARCHAR(30),
    PRIMARY KEY (KD_PROPINSI, KD_DATI2, KD_KECAMATAN, KD_KELURAHAN)
);

DELIMITER //

-- The bill of one STS number, with its payment status as statusbayar.
CREATE OR REPLACE PROCEDURE dbo.sp_panggildata_bynosts(IN nomor VARCHAR(21))
BEGIN
    SELECT tbltransaksiesptpd_npwpd, tbltransaksiesptpd_namaobyek, tbltransaksiesptpd_alamatobyek,
        tbltransaksiesptpd_koderekening, tbltransaksiesptpd_namarekening, tbltransaksiesptpd_tglmasaawal,
        tbltransaksiesptpd_tgljatuhtempo, tbltransaksiesptpd_tahunpajak, tbltransaksiesptpd_pajak,
        tbltransaksiesptpd_rupiahbunga, Status_Bayar AS statusbayar
    FROM dbo.STS_History WHERE No_STS = nomor;
END //

-- Records the payment of an unpaid STS bill; status is 0 when it did, 1 when no unpaid bill had
-- that number.
CREATE OR REPLACE PROCEDURE dbo.UpdatePembayaranBank(IN nomor VARCHAR(21), IN tanggal DATE,
    IN pokok BIGINT, IN denda BIGINT, IN channel VARCHAR(10), IN pengesahan VARCHAR(16),
    IN cabang VARCHAR(3), IN terminal VARCHAR(8), OUT status INT)
BEGIN
    UPDATE dbo.STS_History SET Status_Bayar = 1, Tgl_Bayar = tanggal, Nama_Channel = channel,
        Kode_Pengesahan = pengesahan, Kode_Cab = cabang, kode_terminal = terminal
    WHERE No_STS = nomor AND Status_Bayar = 0;
    SET status = IF(ROW_COUNT() = 1, 0, 1);
END //

DELIMITER ;
