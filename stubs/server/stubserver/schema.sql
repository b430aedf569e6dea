-- Stand-in for the remote SQL Server database of the app, for tests and manual runs only: the tables
-- and columns that the app's queries name, with a little sample data. StubServers loads it into H2
-- (MSSQLServer mode). tovar.valyuta_turi: 1 = priced in сўм, 0 = priced in $ (as Fragment_savdo reads it).
-- Agent login: telefon +998901234567, parol 1234.

CREATE TABLE gruppa (gruppa_id INT PRIMARY KEY, gruppa_nomi NVARCHAR(100));
CREATE TABLE region (region_id INT PRIMARY KEY, region_nomi NVARCHAR(100));
CREATE TABLE kontragentlar (kontr_id INT PRIMARY KEY, region_id INT, kontr_nomi NVARCHAR(100),
    qarzi_som DECIMAL(18, 2), qarzi_val DECIMAL(18, 2), time DATETIME);
CREATE TABLE xozirgi_kurs (xozirgi_kurs DECIMAL(18, 2));
CREATE TABLE tovar (tovar_id INT PRIMARY KEY, gruppa_id INT, nomi NVARCHAR(200), valyuta_turi INT,
    sotish_narxi_optom_som DECIMAL(18, 2), sotish_narxi_optom_val DECIMAL(18, 2),
    sotish_narxi_chakana_som DECIMAL(18, 2), sotish_narxi_chakana_val DECIMAL(18, 2),
    blokdagi_soni INT, qoldigi INT, time DATETIME);
CREATE TABLE agentlar (agent_id INT PRIMARY KEY, fio NVARCHAR(100), boshagan NVARCHAR(50),
    telefon NVARCHAR(20), parol NVARCHAR(50));
CREATE TABLE savollar (ID INT IDENTITY(1, 1) PRIMARY KEY, user_id INT, sorov_turi INT,
    sorov_izox NVARCHAR(MAX), time DATETIME DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE javoblar (ID INT IDENTITY(1, 1) PRIMARY KEY, sorov_id INT, javob NVARCHAR(MAX),
    time DATETIME DEFAULT CURRENT_TIMESTAMP);

INSERT INTO gruppa VALUES (1, N'Ичимликлар'), (2, N'Ширинликлар'), (3, N'Маиший кимё');
INSERT INTO region VALUES (1, N'Чилонзор'), (2, N'Юнусобод');
INSERT INTO kontragentlar VALUES
    (1, 1, N'Нур дўкони', 1250000, 150, '2024-05-01 09:00:00'),
    (2, 1, N'Барака савдо', 0, 0, '2024-05-01 09:00:00'),
    (3, 2, N'Олтин водий', 340000, 25.5, '2024-05-01 09:00:00');
INSERT INTO xozirgi_kurs VALUES (12650);
INSERT INTO tovar VALUES
    (101, 1, N'Минерал сув 1,5 л', 1, 4000, 0, 4500, 0, 6, 120, '2024-05-01 09:00:00'),
    (102, 1, N'Шарбат олма 1 л', 0, 0, 1.2, 0, 1.4, 12, 48, '2024-05-01 09:00:00'),
    (201, 2, N'Шоколад плиткаси', 1, 12000, 0, 13500, 0, 20, 200, '2024-05-01 09:00:00'),
    (202, 2, N'Печенье 500 г', 0, 0, 2.5, 0, 2.8, 10, 35, '2024-05-01 09:00:00'),
    (301, 3, N'Кир ювиш кукуни 3 кг', 1, 52000, 0, 56000, 0, 4, 16, '2024-05-01 09:00:00');
INSERT INTO agentlar VALUES (1, N'Алиев Жасур', N'0', N'+998901234567', N'1234');
